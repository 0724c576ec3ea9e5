/*
 * Stand-in for the market-data server, for tests on this machine only: the real server cannot be
 * had here. It speaks the handshake and keep-alive part of the protocol with the library's own
 * header and codec classes, so both sides share one layout, and hands every other message to the
 * handlers named in the services/ folder next to this class (see ServiceCatalog).
 *
 * Start: java -cp target/classes:target/test-classes com.zentaro.blpapi.stub.StandInServer <port>
 */
package com.zentaro.blpapi.stub;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer implements Runnable {

    private final ServerSocket server;
    private final ServiceCatalog catalog;
    /** By "type/serviceCode", or by "type" for a handler of every service code. */
    private final Map<String, MessageHandler> handlers = new HashMap<String, MessageHandler>();
    /** By class name, the one instance of each handler class. */
    private final Map<String, MessageHandler> instances = new HashMap<String, MessageHandler>();
    private final AtomicInteger aliveRequests = new AtomicInteger();

    public StandInServer(int port) throws IOException {
        catalog = ServiceCatalog.load();
        // One instance per class, so the lines naming a class share its state.
        for (ServiceCatalog.HandlerEntry entry : catalog.getHandlers()) {
            MessageHandler handler = instances.get(entry.className);
            if (handler == null) {
                handler = newHandler(entry.className);
                instances.put(entry.className, handler);
            }
            for (int type : entry.messageTypes) {
                if (entry.serviceCodes == null) {
                    register(type + "", handler);
                } else {
                    for (int code : entry.serviceCodes) {
                        register(type + "/" + code, handler);
                    }
                }
            }
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The service definitions the stand-in serves. */
    public ServiceCatalog getCatalog() {
        return catalog;
    }

    /** Keep-alive requests answered so far, over all connections. */
    public int getAliveRequests() {
        return aliveRequests.get();
    }

    void countAliveRequest() {
        aliveRequests.incrementAndGet();
    }

    /** The instance of a handler class that a services/ file names, or null. */
    <T extends MessageHandler> T getHandler(Class<T> type) {
        return type.cast(instances.get(type.getName()));
    }

    /** The handler of a message type and service code, or null. */
    public MessageHandler findHandler(int messageType, long serviceCode) {
        MessageHandler handler = handlers.get(messageType + "/" + serviceCode);
        return handler != null ? handler : handlers.get(messageType + "");
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(new StandInConnection(this, socket),
                        "stand-in " + socket.getRemoteSocketAddress());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void register(String key, MessageHandler handler) {
        if (handlers.put(key, handler) != null) {
            throw new IllegalStateException("Two handlers for " + key);
        }
    }

    private MessageHandler newHandler(String className) throws IOException {
        try {
            return (MessageHandler) Class.forName(className)
                    .getConstructor(ServiceCatalog.class).newInstance(catalog);
        } catch (ClassNotFoundException e) {
            throw new IOException("No handler class " + className, e);
        } catch (NoSuchMethodException e) {
            throw new IOException(className + " has no constructor taking a ServiceCatalog", e);
        } catch (InstantiationException e) {
            throw new IOException(e);
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        } catch (InvocationTargetException e) {
            throw new IOException(className + " failed to start", e.getCause());
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(Integer.parseInt(args[0]));
        System.out.println("stand-in server listening on localhost:" + s.getPort());
        s.run();
    }
}
