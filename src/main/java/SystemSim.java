/*
 * Reads each named file as whitespace-separated hex words, dropping text from # to the end of the
 * line, and keeps them as the disk's programs. It then builds storage, kernel, cpu and disk, wires
 * them together, and steps the cpu, feeding any interrupt a step returns back into it, until the
 * kernel calls halt. Finally it prints the clock, the idle ticks and the instruction counts.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the simulated batch system: each file named is a program in hex words on the batch disk.
 */
class SystemSim {

    private static boolean halted;

    static void halt() {
        halted = true;
    }

    public static void main(String[] args) throws IOException {
        List<int[]> programs = new ArrayList<>();
        for (String file : args) {
            // parseUnsignedInt accepts words with the top bit set: c1007000 exceeds
            // Integer.MAX_VALUE and is stored as a negative int.
            int[] words = Arrays.stream(Files.readString(Path.of(file)).replaceAll("#.*", "").split("\\s+"))
                    .filter(word -> !word.isEmpty()).mapToInt(word -> Integer.parseUnsignedInt(word, 16)).toArray();
            // A program must fit one 256-word partition.
            if (words.length > 256) {
                panic(file + " has more than 256 words.");
            }
            programs.add(words);
        }
        Storage storage = new Storage();
        Kernel kernel = new Kernel();
        Cpu cpu = new Cpu(kernel);
        BatchDisk disk = new BatchDisk(cpu, storage, programs);
        cpu.setStorage(storage);
        cpu.setDisk(disk);
        kernel.setCpu(cpu);
        kernel.setDisk(disk);
        kernel.setStorage(storage);
        // halted is static, so it is reset for every call to main.
        halted = false;
        cpu.go();
        while (!halted) {
            Hardware.Interrupt interrupt = cpu.step();
            if (interrupt != null) {
                cpu.triggerInterrupt(interrupt);
            }
        }
        System.out.println("clock: " + cpu.clock());
        System.out.println("idle: " + cpu.idleTicks());
        cpu.printInstructionCounts(System.out);
    }

    static void panic(String message) {
        System.err.println("panic: " + message);
        System.exit(1);
    }
}
