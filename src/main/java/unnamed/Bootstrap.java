package unnamed;

/**
 * Run once, on the first start of an HTTP channel (NetworkThread.run). The HTTP channels only
 * post when a message is queued, so nothing the server sends on its own (the server list, system
 * codes, other players) would ever arrive; this turns on the empty keep-alive post (bit 0x1 of
 * kind) on both channels, which makes them poll every cycle.
 */
public class Bootstrap {
    public void execute() {
        NetworkManager manager = NetworkManager.getInstance();
        if (manager.primaryChannel != null) {
            // The |= sets only bit 0x1 and keeps the channel's other kind bits, so running this
            // twice changes nothing. A null channel is skipped.
            manager.primaryChannel.kind |= 0x1;
        }
        if (manager.secondaryChannel != null) {
            manager.secondaryChannel.kind |= 0x1;
        }
    }
}
