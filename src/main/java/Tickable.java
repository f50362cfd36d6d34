/**
 * Implemented by anything that takes one update step per tick call.
 */
interface Tickable {
    void tick();
}
