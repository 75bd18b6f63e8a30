package MainMenu;

/** Clear Session: :CS removes the newest session, then the sessions are read again. */
class ClearCurrentSession extends ConnectWorker {

    @Override
    protected void runCommand() throws Exception {
        ReconProtocol.SendConfirmedCommand(":CS\n");
        outcome = "Newest session cleared.";
    }
}
