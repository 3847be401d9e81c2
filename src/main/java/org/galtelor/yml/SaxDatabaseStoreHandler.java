/*
 * Declares one callback through which an implementation receives each Node to store.
 */
package org.galtelor.yml;

import org.galtelor.yml.bean.Node;

/**
 * 有加工过存入数据库的数据用此handler
 *
 */
public interface SaxDatabaseStoreHandler {
    public void storeNode(Node node);
}
