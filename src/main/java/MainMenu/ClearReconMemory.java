package MainMenu;

/** Reset Memory: :CA empties the memory, then the sessions are read again. */
class ClearReconMemory extends ConnectWorker {

    @Override
    protected void runCommand() throws Exception {
        ReconProtocol.SendConfirmedCommand(":CA\n");
        outcome = "Memory reset.";
    }
}
