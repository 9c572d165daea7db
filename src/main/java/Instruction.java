/**
 * <p>An instruction word.</p>
 * <p/>
 * <p>Bits 31-28 opCode, 25 idst, 24 ldst, 22-21 isrc, 20 lsrc, 19-12 dst, 11-0 src (signed).</p>
 */
class Instruction {

    private int word;

    Instruction() {
    }

    Instruction(int word) {
        this.word = word;
    }

    int asInt() {
        return word;
    }

    int dst() {
        return (word >>> 12) & 0xff;
    }

    void dst(int dst) {
        assert 0 <= dst && dst < 256;
        // Clears bits 19-12 (mask 0xff000) first so the old dst doesn't survive the or.
        word = (word & ~0xff000) | (dst << 12);
    }

    boolean idst() {
        return (word & 1 << 25) != 0;
    }

    int isrc() {
        return (word >>> 21) & 3;
    }

    boolean ldst() {
        return (word & 1 << 24) != 0;
    }

    boolean lsrc() {
        return (word & 1 << 20) != 0;
    }

    int opCode() {
        // The unsigned shift keeps the result in 0-15 even when bit 31 is set.
        return word >>> 28;
    }

    void opCode(int opCode) {
        assert 0 <= opCode && opCode < 16;
        word = (word & 0x0fffffff) | (opCode << 28);
    }

    int src() {
        // Left then arithmetic right shift sign-extends the 12-bit field: 0xfff gives -1, 0x800
        // gives -2048.
        return word << 20 >> 20;
    }

    void src(int src) {
        assert -2048 <= src && src < 2048;
        word = (word & ~0xfff) | (src & 0xfff);
    }
}
