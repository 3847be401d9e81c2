package org.galtelor.yml.bean;

/**
 * The catalogue as a whole, the result type of the catalogue update tasks.
 */
public class Catalog extends Node {
}
