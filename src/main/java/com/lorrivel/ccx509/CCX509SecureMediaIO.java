/*
 * Reads, writes and deletes a key container on secure media reached through an ScmProvider slot
 * and a pin. Reading, deleting and the output stream's flush each open a session, log in, resolve
 * the container name if it is still unknown, act, then log out and close the session in a finally
 * block. Writes are buffered in SecureMediaOutputStream and sent whole on flush, but only when
 * their CRC32 has changed. The IO object and each stream keep their own copy of the pin, and close
 * wipes it.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.ascm.AscmContainerName;
import com.lorrivel.ccx509.core.ascm.AscmHelper;
import com.lorrivel.ccx509.core.ctx.Crc32Engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.security.auth.Destroyable;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmPKCS11Session;
import ua.lorrivel.scm.ScmProvider;
import ua.lorrivel.scm.ScmSession;
import ua.lorrivel.scm.ScmSlotId;

public class CCX509SecureMediaIO implements CCX509KeyContainerIO, Destroyable, Closeable {
	
	/**
	 * The old and new names share the label "key_container"; the old one adds the application
	 * "ccx509", and the new one has a null application.
	 */
	public final static AscmContainerName oldScmContainerName = new AscmContainerName("key_container", "ccx509");

	public final static AscmContainerName newScmContainerName = new AscmContainerName("key_container", null);
	
	/**
	 * Probed in this order on PKCS#11 sessions. When the search gives null, callers fall back to
	 * the session's unnamed read, write or delete calls.
	 */
	public final static AscmContainerName knownContainerNames[] =
			new AscmContainerName[] {oldScmContainerName, newScmContainerName, AscmHelper.iitContainerName};
	
	protected final static AscmContainerName findContainer(ScmPKCS11Session session) {
		return AscmHelper.findContainer(session, knownContainerNames);
	}
	
	/**
	 * Nothing reaches the media until flush or close, and each write that does happen replaces the
	 * container with the full buffer, not just the bytes added since the last flush.
	 */
	protected static class SecureMediaOutputStream extends ByteArrayOutputStream {
		
    	ScmSlotId slot;
    	char[] pin;
    	ScmProvider provider;
    	/**
    	 * content_flushed stays false until the first successful write, so the first flush writes
    	 * even if the CRC equals content_hash's initial 0.
    	 */
    	boolean content_flushed;
    	int content_hash;
    	/**
    	 * Null until resolved. The first flush on a PKCS#11 session fills it by probing the known
    	 * names, and later flushes reuse it.
    	 */
    	private AscmContainerName containerName;
    	private boolean closed = false;
    	
		public SecureMediaOutputStream(ScmProvider provider, ScmSlotId slot, char[] pin) {
			this.provider = provider;
			this.slot = slot;
			// Takes a private copy of the pin so wiping it on close leaves the caller's array
			// untouched; a null pin stays null.
			this.pin = pin == null ? null : Arrays.copyOf(pin, pin.length);
			content_flushed = false;
			containerName = null;
		}
		
		public SecureMediaOutputStream(ScmProvider provider, ScmSlotId slot, AscmContainerName containerName, char[] pin) {
			this.provider = provider;
			this.slot = slot;
			this.pin = pin == null ? null : Arrays.copyOf(pin, pin.length);
			content_flushed = false;
			this.containerName = containerName;
		}
		
		@Override
		public void flush() throws IOException {
			try {
				super.flush();                
				final byte[] bytes = toByteArray();
				
				// Check crc32 to avoid as most extra data transfer as possible
                final Crc32Engine engine = new Crc32Engine();
                engine.update( bytes );
                // Example: two flushes with no writes between them give the same CRC, so the
                // second opens no session. One more written byte changes the CRC, and the whole
                // buffer is written again.
                final int crc32 = engine.getCrc32();
                
                // content has changed ...
                if( !content_flushed || crc32 != this.content_hash ) {
                    // prepare new session
					ScmSession session = provider.open_session(slot, false);
					try {
						session.login(pin);
						if (null == containerName && session instanceof ScmPKCS11Session) {
							containerName = findContainer((ScmPKCS11Session) session);
						}
						if (null != containerName) {
							session.write_container(true, containerName.getLabel(), containerName.getApplication(), bytes);
						} else {
							session.write_container(true, bytes);
						}
					} finally {
						session.logout();
						session.close();
					}
                    // Updated only after write_container returns, so a failed write leaves the old
                    // state and the next flush tries again.
                    content_flushed = true;
                    content_hash = crc32;
                }
            } catch (ScmException e) {
                throw new IOException(e);
            }
		}
		
		@Override
		public void close() throws IOException {
			// The finally wipes the pin and sets closed even when flush throws, so the pin is gone
			// either way and a later close does nothing.
			if (!closed) {
				try {
					flush();
					super.close();
				} finally {
	    			// 1. Wipe the pin
		    		if (null != pin) {
		    			Arrays.fill(pin, (char) 0);
		    			pin = null;
		    		}
		    		// 2. Set the flag, so no additional calls will be allowed.
		    		closed = true;
				}
			}
		}
		
	}
	
    ScmSlotId       slot;
    char[]            pin;
    ScmProvider     provider;
    /**
     * Cached once the first read or delete on a PKCS#11 session resolves it. A stream gets the
     * value that is current when get_output_stream is called.
     */
    private AscmContainerName containerName;
    
    protected boolean closed;
    protected final boolean logoutOnClose;
    
    public CCX509SecureMediaIO( ScmProvider provider, ScmSlotId slot, char[] pin ) {
        this(provider, slot, pin, false);
    }
    
    /**
     * Construct a new instance
     *
     * @param provider   Provider to be used
     * @param slot       Slot Id to access key storage
     * @param pin        Private key key access pin
     */
	public CCX509SecureMediaIO( ScmProvider provider, ScmSlotId slot, char[] pin, boolean logoutOnClose ) {
        this.provider   = provider;
        this.slot       = slot;
        this.pin        = pin == null ? null : Arrays.copyOf(pin, pin.length);
        this.closed		= false;
        this.logoutOnClose = logoutOnClose;
    }

	/**
	 * Construct a new instance
	 *
	 * @param provider   Provider to be used
	 * @param slot       Slot Id to access key storage
	 * @param pin        Private key key access pin
	 */
    public CCX509SecureMediaIO( ScmProvider provider, ScmSlotId slot, String pin ) {
        this(provider, slot, pin == null ? null : pin.toCharArray());
    }
    
	public CCX509SecureMediaIO( ScmProvider provider, ScmSlotId slot, String pin, boolean logoutOnClose ) {
		this(provider, slot, pin == null ? null : pin.toCharArray(), logoutOnClose);
    }    
    
    @Override
    public InputStream get_input_stream() throws IOException {
    	if (closed) {
    		throw new IllegalStateException("Media is closed.");
    	}
        try {
        	final ScmSession session = provider.open_session(slot, true);
        	try {
    			session.login(pin);
    			final byte[] container_bytes;
    			if (null == containerName && session instanceof ScmPKCS11Session) {
    				containerName = findContainer((ScmPKCS11Session) session);
    			}
				if (containerName != null) {
					container_bytes = session.read_container(containerName.getLabel(), containerName.getApplication());
				} else {
					container_bytes = session.read_container();
				}
        	    // The bytes are wrapped in memory, so the returned stream stays readable after the
        	    // finally block has closed the session.
        	    return new ByteArrayInputStream(container_bytes);
        	} finally {
				session.logout();
				session.close();
			}
        } catch (ScmException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public OutputStream get_output_stream() throws IOException {
    	if (closed) {
    		throw new IllegalStateException("Media is closed.");
    	}
        // The stream copies the pin, so closing this object afterwards does not wipe the pin the
        // stream needs for its flushes.
        return new SecureMediaOutputStream(provider, slot, containerName, pin);
    }

    @Override
    public void invalidate_and_delete() throws IOException {
    	if (closed) {
    		throw new IllegalStateException("Media is closed.");
    	}
        try {
        	final ScmSession session = provider.open_session(slot, false);
        	try {
				session.login(pin);
				if (null == containerName && session instanceof ScmPKCS11Session) {
					containerName = findContainer((ScmPKCS11Session) session);
				}
				if (containerName != null) {
					session.delete_container(containerName.getLabel(), containerName.getApplication());
				} else {
					session.delete_container();
				}
        	} finally {
				session.logout();
				session.close();
			}
        } catch (ScmException e) {
            throw new IOException( e );
        }
    }

    @Override
    public int get_is_flags() {
        return 1;
    }

    @Override
    public int get_os_flags() {
        return 1;
    }

    public ScmProvider get_provider() {
    	if (closed) {
    		throw new IllegalStateException("Media is closed.");
    	}
        return this.provider;
    }

    public ScmSlotId get_slot_id() {
    	if (closed) {
    		throw new IllegalStateException("Media is closed.");
    	}
        return this.slot;
    }
    
    /**
     * Returns the internal array itself, so the caller sees it zeroed once close runs, and any
     * change the caller makes affects later sessions.
     */
    public char[] getPin() {
    	if (closed) {
    		throw new IllegalStateException("Media is closed.");
    	}    	
    	return pin; 
    }

	/**
	 * Runs only once. No session is held open, so it only wipes the pin and blocks further use.
	 */
	@Override
	public void close() {
		if (!closed) {
    		if (null != pin) {
    			Arrays.fill(pin, (char) 0);
    			pin = null;
    		}
    		closed = true;
		}		
	}

	@Override
	public void destroy() {
		close();
	}

	@Override
	public boolean isDestroyed() {
		// Also true for an instance built with a null pin, even before close.
		return pin == null;
	}
}
