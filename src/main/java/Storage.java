/**
 * The main memory: 4096 words. Status 10 means an access was done, 11 that the address is outside it.
 */
class Storage {

    private final int[] memory = new int[4096];

    /**
     * Out of range, fetchMem and storeMem throw ArrayIndexOutOfBoundsException; read and write
     * return status 11 instead.
     */
    int fetchMem(int address) {
        return memory[address];
    }

    ReadResult read(int address) {
        if (address < 0 || address >= memory.length) {
            // The value 0 carries no meaning when the status is 11.
            return new ReadResult(11, 0);
        }
        return new ReadResult(10, memory[address]);
    }

    void storeMem(int address, int value) {
        memory[address] = value;
    }

    int write(int address, int value) {
        if (address < 0 || address >= memory.length) {
            return 11;
        }
        memory[address] = value;
        return 10;
    }

    /**
     * The status and value of a program's read.
     */
    static final class ReadResult {
        final int status;
        final int value;

        ReadResult(int status, int value) {
            this.status = status;
            this.value = value;
        }
    }
}
