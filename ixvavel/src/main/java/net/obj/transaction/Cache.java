package net.obj.transaction;

/**
 * what a servlet keeps for its transactions, from its start to its end
 */
public class Cache {
}
