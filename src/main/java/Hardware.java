/**
 * The simulated hardware's interrupts.
 */
class Hardware {

    /**
     * Kernel.interrupt serves each; illegalInstruction and invalidAddress both kill the running
     * job.
     */
    enum Interrupt {
        countdown,
        disk,
        illegalInstruction,
        invalidAddress,
        reboot,
        systemCall
    }
}
