/*
 * Builds one server-mode SSLEngine per accepted connection from a shared SSLContext, applying the
 * SSLParameters when given; with null parameters the engine keeps the context's defaults.
 */
package net.priritia.jniolib.server;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

final class SSLEngineFactory
{
	private final SSLContext context;
	private final SSLParameters parameters;
	
	SSLEngineFactory(SSLContext c, SSLParameters p)
	{
		assert(c != null);
		
		this.context = c;
		this.parameters = p;
	}
	
	public SSLEngine createSSLEngine()
	{
		SSLEngine eng = this.context.createSSLEngine();
		
		eng.setUseClientMode(false);
		
		if (this.parameters != null)
		{
			eng.setSSLParameters(this.parameters);
		}
		
		return eng;
	}
}
