/*
 * Declares an empty public class with no fields or methods.
 */
package cn.lorbevio.locker.bind;

public class BindManager {
}
