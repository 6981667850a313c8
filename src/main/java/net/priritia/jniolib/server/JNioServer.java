package net.priritia.jniolib.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import net.priritia.jniolib.misc.TimeoutQueue;
import net.priritia.jniolib.ssl.SSLChannel;

/**
 * A simple, multiplexed server.
 * 
 * JNio sits on a non-blocking {@link Selector} and queues worker threads to handle network events.
 * 
 * All network events are represented by a {@link JNioEventListener} for the duration of a single listening address.<br>
 * Listening addresses are added via {@link #bindListeningAddress(InetAddress, int, net.priritia.jniolib.server.JNioEventListener)}.<br>
 * The {@code JNioEventListener} should then handle network tasks within the scope of said listening address.
 * 
 * JNio uses a background thread to perform network operations and a pool of dispatch threads for event notifications; it is important that {@link JNioEventListener}s return as quickly as possible.<br>
 * By default, JNio uses one dispatch thread per processor and an internal buffer of 8192 bytes when initialized by {@link #JNioServer()}.
 * 
 * Performing <em>any</em> blocking operation will prevent JNio from iterating through it's event keys and will consequently cause a serious bottleneck.<br>
 * It is strongly recommended that <em>all</em> network activity be handed off to the {@link JNioEventListener} supplied during {@link #bindListeningAddress(InetAddress, int, net.priritia.jniolib.server.JNioEventListener)}.
 */
public final class JNioServer
{
	/**
	 * Settings for one listening address. bindListeningAddress stores a copy, so changing this
	 * object after binding has no effect on that binding.
	 */
	public static final class JNioBindingParameters
	{
		/**
		 * Each instance owns its queue; the copy constructor starts a new, empty one instead of
		 * sharing the original's.
		 */
		protected final TimeoutQueue<JNioChannel> timeoutQueue = new TimeoutQueue<JNioChannel>();
		protected final JNioEventListener listener;
		protected SSLEngineFactory sslFactory = null;
		/**
		 * 0 means clients never time out.
		 */
		protected long timeoutMillis = 0;

		public JNioBindingParameters(JNioEventListener listener)
		{
			if (listener == null)
			{
				throw new NullPointerException("Listener cannot be null.");
			}
			this.listener = listener;
		}

		public JNioBindingParameters(JNioBindingParameters toCopy)
		{
			if (toCopy == null)
			{
				throw new NullPointerException();
			}
			this.listener = toCopy.listener;
			this.sslFactory = toCopy.sslFactory;
			this.timeoutMillis = toCopy.timeoutMillis;
		}

		/**
		 * Enables SSL on inbound connections.
		 * 
		 * @param context {@link SSLContext} to use for creating {@link SSLEngine}s or null to disable SSL.
		 */
		public void setSSLContext(SSLContext context)
		{
			setSSLContext(context, null);
		}

		/**
		 * Enables SSL on inbound connections.
		 * 
		 * @param context {@link SSLContext} to use for creating {@link SSLEngine}s or null to disable SSL.
		 * @param params {@link SSLParameters} to use or null for defaults from the {@link SSLContext}.
		 */
		public void setSSLContext(SSLContext context, SSLParameters params)
		{
			if (context == null)
			{
				this.sslFactory = null;
			}
			else
			{
				this.sslFactory = new SSLEngineFactory(context, params);
			}
		}

		/**
		 * Set the maximum time allotted for a client to communicate before being disconnected.
		 * 
		 * @param millis Timeout in millis or 0 for no timeout (no timeout is the default).
		 */
		public void setTimeout(long millis)
		{
			if (millis < 0)
			{
				throw new IllegalArgumentException("Timeout must be >= 0.");
			}
			this.timeoutMillis = millis;
		}
	}

	/**
	 * Background thread that runs the selector loop until shutdown or an exception.
	 */
	private static final class Worker extends Thread
	{
		private final JNioServer server;
		
		Worker(JNioServer srv)
		{
			super(Worker.class.getName());
			assert(srv != null);
			this.server = srv;
		}
		
		@Override
		public void run()
		{
			server.run();
		}
	}

	/**
	 * Attached to each client's selection key; timeoutNode is null when the binding has no
	 * timeout.
	 */
	private final class ClientAttachment
	{
		public final JNioChannel client;
		public final TimeoutQueue.JNioTimeoutQueueNode<JNioChannel> timeoutNode;

		public ClientAttachment(JNioChannel cli, TimeoutQueue.JNioTimeoutQueueNode<JNioChannel> node)
		{
			this.client = cli;
			this.timeoutNode = node;
		}
	}
	
	private final static Logger LOG = Logger.getLogger(JNioServer.class.getName());
	/**
	 * Static, so every server in the process hands this pool to its SSLChannels.
	 */
	private final static Executor EXECUTOR = Executors.newCachedThreadPool();
	
	public static final int DEFAULT_BUFFER_SIZE = 8192;
	
	private final Selector selector;
	private final ConcurrentLinkedQueue<RegistrationRequest> registrationQueue = new ConcurrentLinkedQueue<RegistrationRequest>();
	private final AtomicBoolean shutdown = new AtomicBoolean(false);
	/**
	 * Smallest nonzero timeout among registered bindings, 0 while none has one; only the worker
	 * thread changes it.
	 */
	private long selectMillis = 0;
	
	private final ArrayList<JNioBindingParameters> boundParameters = new ArrayList<JNioBindingParameters>();
	
	private final int bufferSize;
	private final Worker worker;
	private final JNioEventDispatcher dispatch;
	
	/*******************/
	/* Initialization  */
	/*******************/
	
	/**
	 * Primary constructor for JNio.
	 * 
	 * @param bufSize The maximum data allowed to be written by a client at any given time.
	 * @param numDispatchThreads Listener dispatch threads (distributes calls to all listeners).
	 * @throws IOException if opening the internal selector raises an exception.
	 */
	public JNioServer(int bufSize, int numDispatchThreads) throws IOException
	{
		this.bufferSize = bufSize;
		this.worker = new Worker(this);
		// Listener callbacks run on this fixed pool, numDispatchThreads daemon threads per server,
		// which do not keep the JVM alive after shutdown.
		this.dispatch = new JNioEventDispatcher(Executors.newFixedThreadPool(numDispatchThreads, run -> { Thread t = new Thread(run); t.setDaemon(true); return t; }));
		this.selector = SelectorProvider.provider().openSelector();
	}
	
	/**
	 * Constructs a JNio instance with the default {@code bufSize} ({@value #DEFAULT_BUFFER_SIZE}) and number of dispatch threads (# of processors).
	 * 
	 * @throws IOException if opening the internal selector raises an exception.
	 */
	public JNioServer() throws IOException
	{
		this(DEFAULT_BUFFER_SIZE, Runtime.getRuntime().availableProcessors());
	}
	
	/********************/
	/* Public Interface */
	/********************/
	
	/**
	 * Same as {@code bindListeningAddress(address, port, new JNioBindingParameters(listener))}.
	 * 
	 * @param address NIC address to bind to
	 * @param port Port to bind to
	 * @param listener Where to dispatch callbacks for clients on this port
	 * @throws IOException if creating, binding, or registering a {@link ServerSocketChannel} raises errors
	 */
	public void bindListeningAddress(InetAddress address, int port, JNioEventListener listener) throws IOException
	{
		this.bindListeningAddress(address, port, new JNioBindingParameters(listener));
	}
	
	/**
	 * Bind port, using the specified parameters, to listen for connections.
	 * 
	 * @param address NIC address to bind to
	 * @param port Port to bind to
	 * @param params Parameters to use for client connections from this port
	 * @throws IOException if creating, binding, or registering a {@link ServerSocketChannel} raises errors
	 */
	public void bindListeningAddress(InetAddress address, int port, JNioBindingParameters params) throws IOException
	{
		// Synchronizing on the worker keeps two concurrent binds from both calling start, which a
		// Thread allows only once. No start after shutdown is requested.
		synchronized (this.worker)
		{
			if (!this.isAlive() && !this.isShutdown())
			{
				this.worker.start();
			}
		}
		
		// Binding happens on the caller's thread so bind errors reach the caller; selector
		// registration is left to the worker, because register blocks while another thread is
		// inside select.
		ServerSocketChannel chan = ServerSocketChannel.open();
		chan.configureBlocking(false);
		chan.socket().bind(new InetSocketAddress(address, port));
		this.registrationQueue.add(new RegistrationRequest(chan, new JNioBindingParameters(params)));
		// Makes the worker return from select and poll the queue.
		this.selector.wakeup();
	}
	
	/**
	 * Shuts down the server and closes all connections.
	 * 
	 * If shutdown was not originally requested, this method will wake the server thread.
	 */
	public void shutdown()
	{
		// getAndSet lets only the first call wake the selector.
		if (!this.shutdown.getAndSet(true))
		{
			this.selector.wakeup();
		}
	}
	
	/**
	 * Check if shutdown was requested
	 * 
	 * @return true if shutdown() was called, false otherwise
	 */
	public boolean isShutdown()
	{
		return this.shutdown.get();
	}
	
	/**
	 * Check if the background thread is running.
	 * 
	 * This method is the equivalent of {@link java.lang.Thread#isAlive()}.
	 * 
	 * @return true if the server is running, false otherwise.
	 */
	public boolean isAlive()
	{
		return this.worker.isAlive();
	}
	
	/**
	 * Blocks until the server thread terminates.
	 * 
	 * This method is the equivalent of {@link java.lang.Thread#join()}
	 * 
	 * @throws InterruptedException if the current thread is interrupted
	 */
	public void join() throws InterruptedException
	{
		this.worker.join();
	}
	
	/**
	 * Blocks for the specified time or until the server thread terminates.
	 * 
	 * This method is the equivalent of {@link java.lang.Thread#join(long)}
	 * 
	 * @throws InterruptedException if the current thread is interrupted
	 */
	public void join(long millis) throws InterruptedException
	{
		this.worker.join(millis);
	}
	
	/**
	 * Blocks for the specified time or until the server thread terminates.
	 * 
	 * This method is the equivalent of {@link java.lang.Thread#join(long, int)}
	 * 
	 * @throws InterruptedException if the current thread is interrupted
	 */
	public void join(long millis, int nanos) throws InterruptedException
	{
		this.worker.join(millis, nanos);
	}
	
	/***************/
	/* Main loop   */
	/***************/
	
	private void run()
	{
		long selectSleepMillis = this.selectMillis;
		try
		{
			while (!this.isShutdown())
			{
				// Every queued request is taken each pass: several wakeups may have ended one select.
				RegistrationRequest request;
				while ((request = this.registrationQueue.poll()) != null)
				{
					request.getChannel().register(selector, SelectionKey.OP_ACCEPT, request.getAttachment());
					final JNioBindingParameters params = (JNioBindingParameters)request.getAttachment();
					this.boundParameters.add(params);
					// Example: bindings with 5000 ms and 2000 ms leave selectMillis at 2000; a
					// binding with 0 changes nothing.
					if (this.selectMillis == 0)
					{
						this.selectMillis = params.timeoutMillis;
					}
					else if (params.timeoutMillis != 0)
					{
						this.selectMillis = Math.min(this.selectMillis, params.timeoutMillis);
					}
				}
				
				// An argument of 0 blocks until an event or a wakeup.
				this.selector.select(selectSleepMillis);
				this.handleAllEvents();
				if (this.selectMillis != 0)
				{
					// Example: a client due to time out in 500 ms, the soonest of all bindings, gives
					// a 500 ms select.
					long nextTimeout = this.handleTimeouts();
					if (nextTimeout == -1)
					{
						// No pending timeouts: block until the next event
						selectSleepMillis = 0;
					}
					else
					{
						// Sleep until the next timeout is due, at least 1ms
						selectSleepMillis = nextTimeout;
					}
				}
				else
				{
					selectSleepMillis = 0; // the correct value if timeouts are disabled
				}
			}
		}
		catch (Exception ex)
		{
			// Any exception ends the loop; cleanup below still closes every client and listening
			// channel.
			LOG.log(Level.SEVERE, "Exception while waiting for events.", ex);
		}
		
		this.cleanup();
	}
	
	/**
	 * Closes every timed-out client of each binding that has a timeout and reports it as an
	 * unclean disconnect. Returns the milliseconds until the next client of any binding is due, at
	 * least 1, or -1 when no client waits in a timeout queue.
	 */
	private long handleTimeouts()
	{
		long nextTimeout = -1;
		for (JNioBindingParameters params : this.boundParameters)
		{
			if (params.timeoutMillis == 0)
			{
				continue;
			}

			// Each client that poll returns is closed and reported; the loop stops when poll
			// returns null.
			JNioChannel client = params.timeoutQueue.poll(params.timeoutMillis);
			while (client != null)
			{
				client.close();
				this.dispatch.notifyDisconnect(client, false);
				LOG.log(Level.FINE, "Client timed out.", client);
				client = params.timeoutQueue.poll(params.timeoutMillis);
			}

			long queueTimeout = params.timeoutQueue.nextTimeout();
			if (queueTimeout == -1)
			{
				continue;
			}
			if (nextTimeout == -1)
			{
				nextTimeout = Math.max(params.timeoutMillis - queueTimeout, 1);
			}
			else
			{
				nextTimeout = Math.min(nextTimeout, (params.timeoutMillis - queueTimeout));
				// Kept at 1 or more.
				nextTimeout = Math.max(nextTimeout, 1);
			}
		}
		return nextTimeout;
	}
	
	private void handleAllEvents() throws IOException
	{
		Iterator<SelectionKey> keys = this.selector.selectedKeys().iterator();
		
		while (keys.hasNext())
		{
			SelectionKey key = keys.next();
			// The selector never clears its selected-key set, so a key not removed here would be
			// handled again after the next select.
			keys.remove();
			
			// isValid is checked before each test because an earlier handler may have closed the
			// client and cancelled the key, and the readiness tests throw CancelledKeyException on
			// a cancelled key.
			if (key.isValid() && key.isAcceptable())
			{
				this.accept(key);
			}
			if (key.isValid() && key.isReadable())
			{
				this.read(key);
			}
			if (key.isValid() && key.isWritable())
			{
				this.write(key);
			}
		}
	}
	
	private void accept(SelectionKey key) throws IOException
	{
		assert(key.isAcceptable());
		assert(key.channel() instanceof ServerSocketChannel);
		assert(key.attachment() instanceof JNioBindingParameters);
		
		ServerSocketChannel serverChan = (ServerSocketChannel)key.channel();
		SocketChannel socketChan = serverChan.accept();
		if (socketChan == null)
		{
			// The pending connection went away after select.
			return;
		}
		socketChan.configureBlocking(false);
		// Registered for reads only; OP_WRITE is added when a write buffers data.
		SelectionKey eventKey = socketChan.register(this.selector, SelectionKey.OP_READ);
		JNioBindingParameters params = (JNioBindingParameters)key.attachment();
		JNioChannel client;
		if (params.sslFactory != null)
		{
			SSLEngine engine = params.sslFactory.createSSLEngine();
			client = new JNioSSLChannel(eventKey, new SSLChannel(socketChan, engine, EXECUTOR), this.bufferSize, params.listener);
		}
		else
		{
			client = new JNioTCPChannel(eventKey, this.bufferSize, params.listener);
		}
		
		TimeoutQueue.JNioTimeoutQueueNode<JNioChannel> node = null;
		if (params.timeoutMillis != 0)
		{
			// Only bindings with a timeout enqueue the client; otherwise the node stays null.
			node = params.timeoutQueue.enqueue(client);
		}
		// Set before the next select, since read and write cast every client key's attachment to
		// ClientAttachment.
		eventKey.attach(new ClientAttachment(client, node));
		this.dispatch.notifyConnect(client);

		LOG.log(Level.FINER, "Client connected.", client);
	}
	
	private void read(SelectionKey key)
	{
		assert(key.isReadable());
		assert(key.attachment() instanceof ClientAttachment);
		
		ClientAttachment attach = (ClientAttachment)key.attachment();
		TimeoutQueue.JNioTimeoutQueueNode<?> node = attach.timeoutNode;
		JNioChannel cli = attach.client;

		if (node != null)
		{
			// The node leaves the timeout queue for the read and is requeued unless the client
			// disconnects.
			node.remove();
		}

		int numRead = 0;
		try
		{
			numRead = cli.readPendingData();
		}
		catch (IOException e)
		{
			cli.close();
			this.dispatch.notifyDisconnect(cli, false);
			LOG.log(Level.FINE, "Client disconnected uncleanly during read.", cli);
			return;
		}
		
		// -1 means the peer closed its side of the stream, so this counts as a clean disconnect.
		if (numRead == -1)
		{
			cli.close();
			this.dispatch.notifyDisconnect(cli, true);
			LOG.log(Level.FINER, "Client disconnected cleanly.", cli);
		}
		else if (numRead > 0)
		{
			this.dispatch.notifyRecieve(cli);
			LOG.log(Level.FINEST, "Recieved data from client.", cli);
		}
		// Any read that leaves the client connected restarts its timeout, also one with nothing for
		// the listener, e.g. a TLS handshake record.
		if (numRead != -1 && node != null)
		{
			node.requeue();
		}
	}
	
	private void write(SelectionKey key)
	{
		assert(key.isWritable());
		assert(key.attachment() instanceof ClientAttachment);
		
		ClientAttachment attach = (ClientAttachment)key.attachment();
		JNioChannel cli = attach.client;
		
		try
		{
			cli.writePendingData();
			LOG.log(Level.FINEST, "Sent data to client.", cli);
		}
		catch (IOException ex)
		{
			cli.close();
			this.dispatch.notifyDisconnect(cli, false);
			LOG.log(Level.FINE, "Client disconnected uncleanly during write.", cli);
		}
		catch (CancelledKeyException ex)
		{
			// The key was cancelled by a forceful close.
			this.dispatch.notifyDisconnect(cli, false);

			LOG.log(Level.FINE, "Client forcefully disconnected during write.", cli);
		}
	}
	
	/**
	 * Runs on the worker thread after the loop ends: clients are closed and reported unclean,
	 * listening channels are closed, then the selector.
	 */
	private void cleanup()
	{
		for (SelectionKey key : this.selector.keys())
		{
			// A cancelled key's client was closed and reported already; the key stays in keys()
			// until the next select.
			if (!key.isValid())
			{
				continue;
			}
			if (key.attachment() instanceof ClientAttachment)
			{
				ClientAttachment attach = (ClientAttachment)key.attachment();
				attach.client.close();
				this.dispatch.notifyDisconnect(attach.client, false);
				LOG.log(Level.FINE, "Client disconnected forcefully during cleanup.", attach.client);
			}
			else if (key.attachment() instanceof JNioBindingParameters)
			{
				try
				{
					key.channel().close();
				}
				catch (IOException ex)
				{
					LOG.log(Level.WARNING, "IOException during cleanup.", ex);
				}
			}
			else
			{
				LOG.log(Level.SEVERE, "Internal Error: Unknown attachment type.");
			}
		}
		
		try
		{
			this.selector.close();
		}
		catch (IOException ex)
		{
			LOG.log(Level.WARNING, "IOException during cleanup.", ex);
		}
	}
}
