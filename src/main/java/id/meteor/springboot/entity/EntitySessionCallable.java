/*
 * Work run inside a Hibernate session opened by TrxManagerInfo.transaction.
 */
package id.meteor.springboot.entity;

import org.hibernate.Session;

public interface EntitySessionCallable<T> {

	T call(Session session) throws Exception;
}
