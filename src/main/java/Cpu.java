/*
 * Simulates a single processor whose registers live in ordinary memory cells: PSR at 0xb, PCR at
 * 0xc and BR at 0xf. Each call to step advances the clock and ticks the countdown and disk timers.
 * If no timer expires, it fetches the word the PCR points at, advances the PCR, and interprets the
 * word, returning an interrupt or null. Storage must be set with setStorage before initialize or
 * step. The disk must be set with setDisk before a scheduled disk timer runs out. Privileged
 * register accesses toggle the kernel-mode flag in strict set/clear pairs.
 */
import java.io.PrintStream;

/**
 * <p>Simulates the CPU.</p>
 * <p/>
 * <h4>Memory Layout</h4>
 * <table border=1>
 * <tr><th align=center>---- address ----</th></tr>
 * <tr><td>0x0b (dec 11)</td><td>PSR - processor status register (cell)</td></tr>
 * <tr><td>0x0c (dec 12)</td><td>PCR - program counter (cell)</td></tr>
 * <tr><td>0x0f (dec 15)</td><td>BR - base register (cell)</td></tr>
 * <tr><td>0x10 (dec 16)</td><td>IDLE - the idle loop instruction (<tt>add PCR, -1</tt>)</td></tr>
 * </table>
 */
class Cpu {

    private BatchDisk batchDisk;
    private int clock; // Number of simulated instructions executed.
    /**
     * Steps left before the countdown interrupt; 0 means disarmed.
     */
    private int countdownTimer;
    /**
     * Steps left before the disk handler runs and the disk interrupt is raised; 0 means no
     * transfer is pending.
     */
    private int diskTimer;
    /**
     * Guarded by setKernelMode and clearKernelMode, which panic on a repeated set or clear, so
     * every set must be followed by exactly one clear.
     */
    private boolean kernelMode;
    private int idleTicks; // Number of instruction ticks spent in the idle process.
    private MessagePrinter mp;
    private OperatingSystem os;
    private Storage storage;

    /**
     * Enters kernel mode to read BR, so it panics if called while kernel mode is already on.
     */
    private int baseRegisterFetch() {
        setKernelMode();
        int br = storage.fetchMem(0xf); // BR is at 0xf (15).
        clearKernelMode();
        return br;
    }

    /**
     * Leaves kernel mode; panics if the system isn't in kernel mode.
     */
    void clearKernelMode() {
        if (!kernelMode) {
            SystemSim.panic("Clearing kernel mode when the system isn't in kernel mode.");
        }
        kernelMode = false;
    }

    /**
     * Counts every step, including steps cut short by a timer interrupt; it may wrap negative.
     */
    int clock() {
        return clock;
    }


    Cpu(OperatingSystem os) {
        this.os = os;
    }

    /**
     * Builds a destination address from the dst field, adds BR when ldst is set, then follows one
     * level of indirection when idst is set. Example: dst 5, BR 100, both flags set, cell 105
     * holding 200 gives 200. Any read status other than 10 yields ok false.
     */
    private EVResult effectiveDestinationValue(Instruction instruction) {
        int dst = instruction.dst();
        if (instruction.ldst()) {
            dst += baseRegisterFetch();
        }
        if (instruction.idst()) {
            Storage.ReadResult result = storage.read(dst);
            if (result.status != 10) {
                return new EVResult(false, 0);
            }
            dst = result.value;
        }
        return new EVResult(true, dst);
    }

    /**
     * Unlike the destination, the source may be indirect several times, once per count in isrc.
     * With isrc 0 the src field itself is the operand, which is how the idle loop adds the literal
     * -1. Example: src 7, isrc 2, cell 7 holds 20, cell 20 holds 33: the operand is 33.
     */
    private EVResult effectiveSourceValue(Instruction instruction) {
        int src = instruction.src();
        if (instruction.lsrc()) {
            src += baseRegisterFetch();
        }
        for (int isrc = instruction.isrc(); isrc > 0; --isrc) {
            Storage.ReadResult result = storage.read(src);
            if (result.status != 10) {
                return new EVResult(false, 0);
            }
            src = result.value;
        }
        return new EVResult(true, src);
    }

    /**
     * Masks the field, then shifts it down, so each result is 0 or 1. Example: PSR 0xA, eq (mask
     * 0x8, shift 3) gives 1.
     */
    private int getPSRField(int word, PSRField field) {
           return (word & field.mask) >>> field.shift;
    }

    /**
     * Starts the machine by handing a reboot interrupt to the operating system.
     */
    void go() {
        os.interrupt(Hardware.Interrupt.reboot);
    }

    int idleTicks() {
        return idleTicks;
    }

    /**
     * <p>Write an idle loop in the idle loop area.</p>
     * <p/>
     * <p>It is a single instruction that adds -1 to the program counter register,
     * which was already advanced past it, so it executes forever.</p>
     */
    void initialize() {
        //
        // add PCR,-1
        //
        Instruction instruction = new Instruction();
        instruction.opCode(0x01); // Add operation.
        instruction.dst(0xc); // Program counter register (PCR)
        instruction.src(-1); //0xffffffff.
        // step advances the PCR from 16 to 17 before executing this word, and the add brings it
        // back to 16.
        storage.storeMem(16, instruction.asInt()); // idle instruction is in the memory area 16.
    }

    /**
     * Returns null when the instruction completes normally, otherwise the interrupt it raises. For
     * arithmetic instructions the destination is an address whose cell is read, combined with the
     * source operand, and written back.
     */
    private Hardware.Interrupt interpretInstruction(int word) {
        Instruction instruction = new Instruction(word);

        EVResult result, result1;
        switch (instruction.opCode()) {
            case 0x01: // Assembler, add
                result = effectiveDestinationValue(instruction);
                result1 = effectiveSourceValue(instruction);
                if (!result.ok || !result1.ok) {
                    return Hardware.Interrupt.invalidAddress;
                }
                // The destination cell's current value is the left operand.
                Storage.ReadResult result2 = storage.read(result.value);
                if (result2.status != 10) {
                    return Hardware.Interrupt.invalidAddress;
                }
                // Sums wrap on int overflow.
                if (storage.write(result.value, result2.value + result1.value) != 10) {
                    return Hardware.Interrupt.invalidAddress;
                }
                break;
            case 0x02: // Assembler, br
                // Branches only while the eq bit is clear, that is, when the last compare found
                // the values unequal.
                if (getPSRField(PSRFetch(), PSRField.eq) == 0) {
                    result = effectiveDestinationValue(instruction);
                    if (!result.ok) {
                        return Hardware.Interrupt.invalidAddress;
                    }
                    // The effective destination address itself becomes the new PCR, not the
                    // contents of that cell.
                    PCRStore(result.value);
                }
                break;
            case 0x03: // Assembler, move
                result = effectiveDestinationValue(instruction);
                result1 = effectiveSourceValue(instruction);
                if (!result.ok || !result1.ok) {
                    return Hardware.Interrupt.invalidAddress;
                }
                // Move stores the source operand unchanged at the destination address.
                if (storage.write(result.value, result1.value) != 10) {
                    return Hardware.Interrupt.invalidAddress;
                }
                break;
            case 0x04: // Assembler, nop
                // No-op.
                break;
            case 0x05: // system call
                // Returns before any operand is evaluated; step still counts it as an executed
                // instruction.
                return Hardware.Interrupt.systemCall;
            case 0x06: // Assembler, compare
                result = effectiveDestinationValue(instruction);
                if (!result.ok) {
                    return Hardware.Interrupt.invalidAddress;
                }
                // The destination cell is read before the source is resolved; either failing
                // raises invalidAddress before the PSR changes.
                result2 = storage.read(result.value);
                result1 = effectiveSourceValue(instruction);
                if (result2.status != 10 || !result1.ok) {
                    return Hardware.Interrupt.invalidAddress;
                }
                // All three flags are cleared first, so exactly one is set afterwards. Example:
                // destination cell 3 and source 5 leave lt 1, gt 0, eq 0.
                int state = PSRFetch();
                state = putPSRField(state, PSRField.lt, 0);
                state = putPSRField(state, PSRField.gt, 0);
                state = putPSRField(state, PSRField.eq, 0);
                // Comparison is signed.
                if (result2.value < result1.value) {
                    PSRStore(putPSRField(state, PSRField.lt, 1));
                } else {
                    if (result2.value > result1.value) {
                        PSRStore(putPSRField(state, PSRField.gt, 1));
                    } else {
                        PSRStore(putPSRField(state, PSRField.eq, 1));
                    }
                }
                break;
            case 0x07: // Assembler, jmp (unconditional branch)
                result = effectiveDestinationValue(instruction);
                if (!result.ok) {
                    return Hardware.Interrupt.invalidAddress;
                }
                PCRStore(result.value);
                break;
            case 0x08: // Assembler, blt (branch if less than)
                if (getPSRField(PSRFetch(), PSRField.lt) == 1) {
                    result = effectiveDestinationValue(instruction);
                    if (!result.ok) {
                        return Hardware.Interrupt.invalidAddress;
                    }
                    PCRStore(result.value);
                }
                break;
            case 0x09: // Assembler, beq (branch if equal)
                if (getPSRField(PSRFetch(), PSRField.eq) == 1) {
                    result = effectiveDestinationValue(instruction);
                    if (!result.ok) {
                        return Hardware.Interrupt.invalidAddress;
                    }
                    PCRStore(result.value);
                }
                break;
            case 0x0a: // Assembler, bgt (branch if greater than)
                if (getPSRField(PSRFetch(), PSRField.gt) == 1) {
                    result = effectiveDestinationValue(instruction);
                    if (!result.ok) {
                        return Hardware.Interrupt.invalidAddress;
                    }
                    PCRStore(result.value);
                }
                break;
            case 0x0b: // Assembler, subtract
                result = effectiveDestinationValue(instruction);
                result1 = effectiveSourceValue(instruction);
                if (!result.ok || !result1.ok) {
                    return Hardware.Interrupt.invalidAddress;
                }
                result2 = storage.read(result.value);
                if (result2.status != 10) {
                    return Hardware.Interrupt.invalidAddress;
                }
                if (storage.write(result.value, result2.value - result1.value) != 10) {
                    return Hardware.Interrupt.invalidAddress;
                }
                break;
            case 0x0c: // Assembler, print
                result = effectiveDestinationValue(instruction);
                if (!result.ok) {
                    return Hardware.Interrupt.invalidAddress;
                }
                // Four characters are packed per word, high byte first, and a zero byte ends the
                // message. Example: a word with bytes 0x41, 0x42, 0, 0 prints two characters and
                // stops.
                int messageAddress = result.value;
                StringBuilder messageStringBuilder = new StringBuilder();
                while (true) {
                    // There is no length limit; the loop ends only at a zero byte or a failing
                    // read.
                    Storage.ReadResult messageWord = storage.read(messageAddress++);
                    if (messageWord.status != 10) {
                        return Hardware.Interrupt.invalidAddress;
                    }

                    for (int i = 24; i >= 0; i -= 8) { // 32 - 8
                        char messageChar = (char) ((messageWord.value >>> i) & 255);
                        if (messageChar == 0) {
                            if (!mp.printMsg(messageStringBuilder.toString())) {
                                return Hardware.Interrupt.invalidAddress;
                            }
                            // Returns directly, because this loop is left only by return.
                            return null;
                        }
                        messageStringBuilder.append(messageChar);
                    }
                }
            case 0x0d: // Assembler, divide
                result = effectiveDestinationValue(instruction);
                result1 = effectiveSourceValue(instruction);
                if (result.ok && result1.ok) {
                    result2 = storage.read(result.value);
                    if (result2.status != 10) {
                        return Hardware.Interrupt.invalidAddress;
                    }
                    // Division by zero panics the whole simulation rather than raising an
                    // interrupt.
                    if (result1.value == 0) {
                        SystemSim.panic("Divide by zero exception.");
                    }
                    // Java division truncates toward zero, so -7 / 2 stores -3.
                    if (storage.write(result.value, result2.value / result1.value) != 10) {
                        return Hardware.Interrupt.invalidAddress;
                    }
                } else {
                    return Hardware.Interrupt.invalidAddress;
                }
                break;
            case 0x0e: // rand
                // Poor man's random number generator.
                result = effectiveDestinationValue(instruction);
                if (!result.ok) {
                    return Hardware.Interrupt.invalidAddress;
                }
                // Math.random is below 1, so truncation yields a value from 0 to Integer.MAX_VALUE
                // - 1.
                if (storage.write(result.value, (int) (Integer.MAX_VALUE * Math.random())) != 10) {
                    return Hardware.Interrupt.invalidAddress;
                }
                break;
            case 0x0f: // mult
                result = effectiveDestinationValue(instruction);
                result1 = effectiveSourceValue(instruction);
                if (!result.ok || !result1.ok) {
                    return Hardware.Interrupt.invalidAddress;
                }
                result2 = storage.read(result.value);
                if (result2.status != 10) {
                    return Hardware.Interrupt.invalidAddress;
                }
                // Products wrap on int overflow.
                if (storage.write(result.value, result2.value * result1.value) != 10) {
                    return Hardware.Interrupt.invalidAddress;
                }
                break;
            default:
                // Any opcode outside 0x01 to 0x0f, including 0, is illegal.
                return Hardware.Interrupt.illegalInstruction;
        }
        return null;
    }

    /**
     * Writes PCR without entering kernel mode, unlike PSRStore.
     */
    private void PCRStore(int value) {
        storage.storeMem(0xc, value); // The program counter register (PCR) value is at address 0xc (dec 12)
    }

    void printInstructionCounts(PrintStream stream) {
        instructionCounts.print(stream);
    }

    private int PSRFetch() {
        setKernelMode();
        int psr = storage.fetchMem(0xb); // The processor status register (PSR) value is at address 0xb (dec 11)
        clearKernelMode();
        return psr;
    }

    private void PSRStore(int value) {
        setKernelMode();
        storage.storeMem(0xb, value);
        clearKernelMode();
    }

    /**
     * Clears the field's bits, then ORs in the shifted value masked to the field, so higher bits
     * of value cannot spill into other fields. Example: word 0xF, lt, 0 gives 0xD.
     */
    private int putPSRField(int word, PSRField field, int value) {
         return (word & ~field.mask) | ((value << field.shift) & field.mask);
    }

    /**
     * Non-positive ticks disarm the timer. With ticks 1, the interrupt fires on the next step.
     */
    void scheduleCountdown(int ticks) {
        countdownTimer = ticks > 0 ? ticks : 0;
    }

    void scheduleDiskI(int time) {
        // A new disk time may be scheduled only when none is pending; a time of 0 never fires.
        assert time > -1;
        assert diskTimer == 0;
        diskTimer = time > 0 ? time : 0;
    }

    void setDisk(BatchDisk batchDisk) {
        assert this.batchDisk == null;
        assert batchDisk != null;
        this.batchDisk = batchDisk;
    }

    /**
     * Enters kernel mode; panics if the system is already in kernel mode.
     */
    void setKernelMode() {
        if (kernelMode) {
            SystemSim.panic("Seting kernel mode when the system is already in kernel mode.");
        }
        kernelMode = true;
    }

    void setStorage(Storage storage) {
        assert this.storage == null;
        assert storage != null;
        this.storage = storage;
        // The printer reads message words from the same storage.
        mp = new MessagePrinter(storage);
    }

    /**
     * Executes an instruction (can generate an interrupt).
     *
     * @return null for no interrupt at the completion of the step, otherwise the Interrupt.
     */
    Hardware.Interrupt step() {
        clock++;// May wrap.

        // The countdown is checked first. If it fires, the disk timer is not decremented that
        // step, so a disk expiry due on the same step is delayed by one.
        if (countdownTimer > 0) {
            if (--countdownTimer == 0) {
                return Hardware.Interrupt.countdown;
            }
        }

        if (diskTimer > 0) {
            if (--diskTimer == 0) {
                // The disk handler runs in kernel mode before the disk interrupt is returned.
                setKernelMode();
                batchDisk.diskIH();
                clearKernelMode();
                return Hardware.Interrupt.disk;
            }
        }
        // Fetch instruction.
        Storage.ReadResult pcr = storage.read(0xc); // 0xc == address(PCR)
        if (pcr.status != 10) {
            return Hardware.Interrupt.invalidAddress;
        }
        // The PCR value is an address; the instruction is the word stored there.
        Storage.ReadResult word = storage.read(pcr.value);
        if (word.status != 10) {
            return Hardware.Interrupt.invalidAddress;
        }

        // The PCR advances before execution, so jumps and branches overwrite it, and a
        // non-branching instruction moves on to the next cell.
        storage.storeMem(0xc, pcr.value + 1); // Increment the program counter register (PCR)
        // Idle time is measured by fetch address, so any instruction fetched from cell 16 counts.
        if (pcr.value == 16) { // The idle loop.
            idleTicks++;
        }
        Hardware.Interrupt interrupt = interpretInstruction(word.value);
        if (Hardware.Interrupt.invalidAddress == interrupt) {
            // Rewinds the PCR to the faulting instruction, even if the instruction had already
            // stored a new PCR.
            storage.storeMem(0xc, pcr.value);
        } else {
            // Only completed instructions and system calls are counted; illegal instructions are
            // not. Timer interrupts return before any fetch.
            if (interrupt == null || Hardware.Interrupt.systemCall == interrupt) {
                instructionCounts.count(new Instruction(word.value).opCode());
            }
        }

        return interrupt;
    }

    /**
     * Forwards an interrupt to the operating system supplied at construction.
     */
    void triggerInterrupt(Hardware.Interrupt interrupt) {
        os.interrupt(interrupt);
    }

    /**
     * Effective address value.
     * <p>Indicates success or failure for generating the effective destination.
     */
    private static final class EVResult {
        /**
         * ok false always comes with value 0.
         */
        final boolean ok;
        final int value;

        EVResult(boolean ok, int value) {
            this.ok = ok;
            this.value = value;
        }
    }

    /**
     * Processor status register fields.
     */
    private enum PSRField {
        /**
         * Each mask equals 1 shifted left by its shift, so every field is one bit wide.
         */
        eq(0x8, 3),
        gt(0x4, 2),
        lt(0x2, 1);

        private final int shift;
        private final int mask;

        PSRField(int mask, int shift) {
            this.mask = mask;
            this.shift = shift;
        }
    }

    private final InstructionCounts instructionCounts = new InstructionCounts();
}
