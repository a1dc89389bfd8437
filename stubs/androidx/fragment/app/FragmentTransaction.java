// Stand-in for AndroidX Fragment's FragmentTransaction: a type only, for the tab listener's signature.
package androidx.fragment.app;

/**
 * Has no members, unlike AndroidX's, which adds and commits fragments.
 */
public abstract class FragmentTransaction {
}
