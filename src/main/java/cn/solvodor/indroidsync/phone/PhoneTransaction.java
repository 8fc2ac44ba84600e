package cn.solvodor.indroidsync.phone;

import cn.solvodor.indroidsync.Transaction;

/**
 * The transaction of PhoneModule. The phone only reports calls to the watch; what the watch sends
 * to "PHONE" gets the base behaviour.
 */
public class PhoneTransaction extends Transaction {
}
