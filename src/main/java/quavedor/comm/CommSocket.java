package quavedor.comm;

public interface CommSocket {
    // open socket
    void openCommSocket();

    // close socket
    void closeCommSocket();

    // get socket object
    CommSocket getCommSocket();

    // check connect status
    boolean isConnected();

    // pause execute
    void pause();

    // resume execute
    void resume();

    // write data
    void write(byte[] data, int size);
    void write(String data);

    // read byte, block until receiving end byte, timeout
    int read(final byte[] bytes, int size);
    int readByLength(final byte[] bytes, int length);

    // read byte, block until receiving specific size byte or timeout
    int readWithTimeout(final byte[] bytes, int size, int timeout);

    // get socket type
    String getType();
}
