package com.brabelia.jdbc;

import java.sql.Statement;

/**
 * The driver's statement; its members are outside this part.
 */
public abstract class MMStatement implements Statement {
}
