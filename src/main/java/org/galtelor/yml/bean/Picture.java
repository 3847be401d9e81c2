package org.galtelor.yml.bean;

/**
 * An offer's picture; its simple name names the provider's picture paths.
 */
public class Picture extends Node {
}
