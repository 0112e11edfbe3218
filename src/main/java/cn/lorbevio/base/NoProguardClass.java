/*
 * Declares an empty abstract class that subclasses can extend; it adds no members.
 */
package cn.lorbevio.base;

public abstract class NoProguardClass {

}
