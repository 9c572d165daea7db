/*
 * Tallies executed instructions per 4-bit opcode and prints only the nonzero tallies, each with
 * its mnemonic name.
 */
import java.io.PrintStream;

/**
 * Counts the instructions executed by opcode.
 */
class InstructionCounts {

    private static final String[] names = {null, "add", "br", "move", "nop", "syscall", "compare", "jmp",
            "blt", "beq", "bgt", "subtract", "print", "divide", "rand", "mult"};

    private final int[] counts = new int[16];

    void count(int opCode) {
        counts[opCode]++;
    }

    void print(PrintStream stream) {
        // Starts at 1 because opcode 0 has no name, so its count is never printed.
        for (int opCode = 1; opCode < counts.length; opCode++) {
            if (counts[opCode] > 0) {
                stream.println(names[opCode] + ": " + counts[opCode]);
            }
        }
    }
}
