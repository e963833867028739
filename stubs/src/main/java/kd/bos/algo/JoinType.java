// Stand-in for the host platform: the kinds of join between two data sets.
package kd.bos.algo;

public enum JoinType {
	INNER, LEFT, RIGHT, FULL, CROSS
}
