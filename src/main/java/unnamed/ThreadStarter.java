package unnamed;

/**
 * 启动 SocketClient 的工作线程
 */
class ThreadStarter implements Runnable {
    /**
     * 拥有者 用于启动线程
     */
    private final SocketClient owner;

    ThreadStarter(SocketClient owner) {
        this.owner = owner;
    }

    /**
     * 清除关闭标志并启动线程
     */
    public void run() {
        //清除关闭标志
        SocketClient.setClosed(owner, false);
        // 创建工作线程
        owner.worker = new Thread(owner.owner);
        // 启动工作线程
        owner.worker.start();
    }
}
