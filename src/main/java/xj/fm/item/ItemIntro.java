/*
 * Carries no state; the registry makes one per parsed intro entry.
 */
package xj.fm.item;

public final class ItemIntro {

    public ItemIntro() {
    }


}
