// Stand-in for Icepick's Bundler (icepick): the type of the custom bundlers a generated
// <Class>$$Icepick helper hands to Injector.Helper.
package icepick;

public interface Bundler<T> {
}
