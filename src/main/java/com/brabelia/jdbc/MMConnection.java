package com.brabelia.jdbc;

/**
 * The driver's connection; its members are outside this part.
 */
public class MMConnection {
}
