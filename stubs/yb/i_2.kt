// Stand-in for the engine's method call, written from the plug-in's calls alone.
package yb

/** A call on a method channel; [a] is the method name. */
class i_2(@JvmField val a: String)
