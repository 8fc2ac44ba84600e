/*
 * Declares the same three queries as ISmsService, but without Binder types or RemoteException.
 */
package cn.solvodor.indroidsync.services.sms;

public interface SmsRemoteService {
	public static final String DESPRITOR = "SmsRemoteService";

	public int get(String value);

	public Thread[] getThreads(int begin, int count);

	public Message[] getMessages(int thread_id, int begin, int count);
}
