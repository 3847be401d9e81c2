package org.galtelor.yml.bean;

/**
 * Base of the yml catalogue beans that a SaxDatabaseStoreHandler stores.
 */
public class Node {
}
