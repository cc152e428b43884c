package com.lorrivel.ccx509.core.tsa;

import com.lorrivel.ccx509.CCX509InvalidTimeStampFormatException;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509TimeStampRequest;
import com.lorrivel.ccx509.CCX509TimeStampResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// оболочка для сообщения протокола TSA с внутренней структурой TimeStampResponse или TimeStampRequest
public class CCX509TSAMessage {
	
	// sub-types
	public final static int TYPE_MSG=0; // message carrying a TSA request or response provided in a messageBody
	public final static int TYPE_POLLREP=1; // message presenting state and result of asynchronous request processing
	public final static int TYPE_POLLREQ=2; // message providing a mechanism for TSA clients to retrieve (i.e. “poll”) the final response to a request they have sent
	public final static int TYPE_NEGPOLLREP=3; // refusal of a TSA server to process a polled status
	public final static int TYPE_PARTIALMSGREP=4; // used to send additional certificate information separately from the request and response
	public final static int TYPE_FINALMSGREP=5; // tsa request or response
	public final static int TYPE_ERRORMSGREP=6; // an error report in case of an error at a TSA server

	public final static int MAXIMUM_REPLY_SIZE=8192;
	
	private int messageSize;
	private int flags;
	private byte[] response_bytes=null;
	
	public CCX509TSAMessage (OutputStream os, InputStream is, CCX509TimeStampRequest tsr)
			throws CCX509TimeStampException, CCX509TSAException {
		init(os, is, tsr.getEncoded());
	}

	public CCX509TSAMessage (OutputStream os, InputStream is, byte[] request)
			throws CCX509TimeStampException, CCX509TSAException {
		init(os, is, request);
	}
	
	// инициализация из запроса под-ого типа
	public void init(OutputStream os, InputStream is, byte[] request)
		throws CCX509TimeStampException, CCX509TSAException
	{
		// тут работаем без декакинга, поэтому придется писать руками
		try
		{
			byte[] b=new byte[4];
			// Frame is a 4-byte big-endian length, then one type byte, then the body; the length
			// counts the type byte, so a 300-byte request is sent with length 301.
			messageSize=request.length+1;
			b[0]=(byte)(messageSize >>> 24);
			b[1]=(byte)(messageSize >>> 16);
			b[2]=(byte)(messageSize >>> 8);
			b[3]=(byte)(messageSize >>> 0);
			os.write(b);
			os.write(TYPE_MSG); // flags
			os.write(request);
	
			if(is.read(b)!=4)
				throw new CCX509TSAException("Неприпустимий формат відповіді сервера позначок часу.");
			
			// Only b[3] is masked before OR-ing; the mask on the second byte is 0xff000, not
			// 0xff0000.
			messageSize=(b[0] << 24) | (b[1] << 16) & 0xff000 | (b[2] << 8) & 0xff00 | b[3] & 0xff;
			// The length field includes the type byte, so one is taken off to get the body size.
			--messageSize; // add -1 to account for the type field
			flags=is.read();
			
			// Replies outside 100..8192 body bytes are rejected before any buffer is allocated.
			if(messageSize>MAXIMUM_REPLY_SIZE || messageSize<100)
			{
				throw new CCX509TSAException("Неприпустима довжина відповіді сервера позначок часу: "+messageSize);
			}

			// Only a final reply is accepted; an error reply and every other type, including poll
			// replies, end in an exception.
			switch(flags)
			{
			default:
				throw new CCX509TSAException("сервер позначок часу повернув непідтримуваний тип відповіді: "+flags);
			case TYPE_ERRORMSGREP:
				throw new CCX509TSAException("сервер позначок часу повернув помилку.");
			case TYPE_FINALMSGREP:
			}

			response_bytes=new byte[messageSize];
			// The body is read until it is full; an early end of stream is treated as a bad format.
			int bytesRead=0;
			while(bytesRead<response_bytes.length)
			{
				int n=is.read(response_bytes, bytesRead, response_bytes.length-bytesRead);
				if(n<0)
					break;
				bytesRead+=n;
			}
			if( bytesRead!=response_bytes.length )
				throw new CCX509TSAException("Неприпустимий формат відповіді сервера позначок часу.");
		} catch(IOException e)
		{
			throw new CCX509TSAException("Помилка у роботі з сервером позначок часу: "+e, e);
		}
	}
	
	/**
	 * Returns the TimeStampResponse object corresponding to the
	 * data returned by the TSA server.
	 * @return TimeStampResponse - if the message received from the
	 * server was a valid TimeStamp response. null if no response
	 * data has been read
	 * @exception CCX509InvalidTimeStampFormatException - if the contents of
	 * the message is bad
	 */
	public CCX509TimeStampResponse getResponse( ) throws CCX509InvalidTimeStampFormatException {
		// response_bytes stays null only when init failed or has not run.
		if (null!=response_bytes) {
			ByteArrayInputStream bis = new ByteArrayInputStream( response_bytes);
			CCX509TimeStampResponse response = new CCX509TimeStampResponse(bis);
			return response;
		} else
			return null;
	}
	
	public byte[] get_response_bytes( ) {
		return response_bytes;
	}
	
	public int getResultCode() {
		return flags;
	}
}
