/*
 * Serves every hardware interrupt through interrupt(), which brackets the work in kernel mode.
 * exec claims a free partition and queues a disk job, load keeps at most one job on the disk at a
 * time, and each disk interrupt moves the loaded job to the ready queue and starts the next load.
 * dispatch loads the chosen job's PSR, PCR and base into storage words 0xb, 0xc and 0xf and starts
 * a 10-tick countdown, whose interrupt preempts the job round-robin. running, loading, readyJobs,
 * diskJobs, partitions and slots are the shared state these steps pass between them.
 */
import java.util.ArrayDeque;

/**
 * The operating system: loads and time-slices the jobs, one a partition of 256 words, and serves their
 * interrupts and system calls.
 */
class Kernel implements OperatingSystem {

    private Cpu cpu;
    private BatchDisk disk;
    private final ArrayDeque<Job> diskJobs = new ArrayDeque<>();
    private Job loading;
    private MessagePrinter mp;
    /**
     * Entry i is true while partition i, at base 256 * i, is held; exec never hands out entry 0.
     */
    private final boolean[] partitions = new boolean[16];
    private final ArrayDeque<Job> readyJobs = new ArrayDeque<>();
    private Job running;
    /**
     * Words passed from putSlot to getSlot in FIFO order, at most 4 at a time.
     */
    private final ArrayDeque<Integer> slots = new ArrayDeque<>();
    private Storage storage;

    /**
     * Runs the next ready job, or the idle loop; halts when every job has ended.
     */
    private void dispatch() {
        running = readyJobs.poll();
        if (running == null) {
            storage.storeMem(0xc, 16); // The idle loop.
            // A pending load will raise a disk interrupt and bring a job, so the simulation halts
            // only when none is pending.
            if (loading == null) {
                SystemSim.halt();
            }
            return;
        }
        storage.storeMem(0xb, running.psr);
        storage.storeMem(0xc, running.pcr);
        storage.storeMem(0xf, running.base);
        // Each dispatch gives the job a fresh slice.
        cpu.scheduleCountdown(10);
    }

    private void end() {
        // base / 256 is the partition index: base 512 frees partition 2. The job's saved state is
        // dropped here.
        partitions[running.base / 256] = false;
        dispatch();
    }

    private void exec(int program) {
        // First-fit search from partition 1; it ends at 16 when every partition is held. The
        // partition is marked only after the program number also passes.
        int partition = 1;
        while (partition < partitions.length && partitions[partition]) {
            partition++;
        }
        if (program < 0 || program >= disk.programCount()) {
            mp.printMsg("exec: no program " + program);
        } else if (partition == partitions.length) {
            mp.printMsg("exec: no free partition");
        } else {
            partitions[partition] = true;
            diskJobs.add(new Job(program, 256 * partition));
            // If the disk is busy, the job waits in diskJobs until the disk interrupt calls
            // load().
            if (loading == null) {
                load();
            }
        }
    }

    @Override
    public void interrupt(Hardware.Interrupt interrupt) {
        cpu.setKernelMode();
        switch (interrupt) {
            case countdown:
                preempt();
                break;
            case disk:
                // The finished job becomes ready and the next load starts at once; dispatch is
                // needed only if the idle loop was running.
                readyJobs.add(loading);
                load();
                if (running == null) {
                    dispatch();
                }
                break;
            case illegalInstruction:
            case invalidAddress:
                kill(interrupt);
                break;
            case reboot:
                cpu.initialize();
                // Program 0 becomes the first job, in partition 1 at base 256. Its load is still
                // pending, so the dispatch that follows runs the idle loop.
                exec(0);
                dispatch();
                break;
            case systemCall:
                systemCall();
                break;
        }
        cpu.clearKernelMode();
    }

    private void kill(Object why) {
        mp.printMsg("killed (" + why + ")");
        end();
    }

    private void load() {
        loading = diskJobs.poll();
        if (loading != null) {
            disk.load(loading.program, loading.base);
        }
    }

    /**
     * Puts the running job, if any, at the back of the ready jobs and dispatches the next.
     */
    private void preempt() {
        if (running != null) {
            // The job's registers live in storage words 0xc and 0xb while it runs, so they are
            // copied back before it is queued.
            running.pcr = storage.fetchMem(0xc);
            running.psr = storage.fetchMem(0xb);
            readyJobs.add(running);
        }
        dispatch();
    }

    void setCpu(Cpu cpu) {
        // Each setter accepts exactly one non-null value.
        assert this.cpu == null;
        assert cpu != null;
        this.cpu = cpu;
    }

    void setDisk(BatchDisk disk) {
        assert this.disk == null;
        assert disk != null;
        this.disk = disk;
    }

    void setStorage(Storage storage) {
        assert this.storage == null;
        assert storage != null;
        this.storage = storage;
        // The printer needs storage to read the base register, so it is built here.
        mp = new MessagePrinter(storage);
    }

    /**
     * Serves the syscall word just executed: dst is the call's number, src its argument.
     */
    private void systemCall() {
        int pcr = storage.fetchMem(0xc);
        // PCR already points past the syscall word, so the word itself is at pcr - 1.
        Instruction instruction = new Instruction(storage.fetchMem(pcr - 1));
        // src is relative to the job's partition: base 256 with src 5 gives address 261. exec
        // instead uses src as a program number.
        int address = running.base + instruction.src();
        switch (instruction.dst()) {
            case SystemCall.exec:
                exec(instruction.src());
                break;
            case SystemCall.exit:
                end();
                break;
            case SystemCall.getSlot:
                if (slots.isEmpty()) {
                    storage.storeMem(0xc, pcr - 1); // Waits: the call runs again next time.
                    preempt();
                } else if (storage.write(address, slots.peek()) != 10) {
                    kill(Hardware.Interrupt.invalidAddress);
                } else {
                    slots.remove();
                }
                break;
            case SystemCall.putSlot:
                Storage.ReadResult result = storage.read(address);
                if (slots.size() == 4) {
                    storage.storeMem(0xc, pcr - 1); // Waits: the call runs again next time.
                    preempt();
                } else if (result.status != 10) {
                    kill(Hardware.Interrupt.invalidAddress);
                } else {
                    // Appending at the back keeps the words in FIFO order for getSlot.
                    slots.add(result.value);
                }
                break;
            case SystemCall.yield:
                preempt();
                break;
            default:
                // Any other call number kills the job, with SystemCall.toString's text as the
                // reason.
                kill(SystemCall.toString(instruction.dst()));
        }
    }

    /**
     * A job: its partition's base, the program it runs, its saved PCR and PSR.
     */
    private static final class Job {
        final int base;
        int pcr;
        final int program;
        int psr;

        Job(int program, int base) {
            this.program = program;
            this.base = base;
            // A new job starts at its partition's first word; its psr starts at 0.
            pcr = base;
        }
    }
}
