import java.util.List;

/**
 * The batch disk: holds the programs and loads one at a time into storage, in 20 ticks.
 */
class BatchDisk {

    private int address;
    private final Cpu cpu;
    private int program;
    private final List<int[]> programs;
    private final Storage storage;

    BatchDisk(Cpu cpu, Storage storage, List<int[]> programs) {
        this.cpu = cpu;
        this.storage = storage;
        this.programs = programs;
    }

    /**
     * Completes the load: copies the program's words into storage.
     */
    void diskIH() {
        // Uses the program and address kept by the last load(); the job's words are copied only
        // now, when the disk interrupt arrives.
        int[] words = programs.get(program);
        for (int i = 0; i < words.length; i++) {
            // SystemSim rejects programs over 256 words, so the copy stays inside the job's
            // 256-word partition.
            storage.storeMem(address + i, words[i]);
        }
    }

    void load(int program, int address) {
        this.program = program;
        this.address = address;
        // Copies nothing yet: the CPU raises the disk interrupt 20 ticks from now.
        cpu.scheduleDiskI(20);
    }

    int programCount() {
        return programs.size();
    }
}
