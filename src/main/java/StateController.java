/**
 * Per-tick behaviour for a sprite, doing nothing once the sprite's actor reports dead. While the
 * sprite is firing, a dying owner dies at once, a blocked owner turns toward the actor if needed
 * and stops, and otherwise it fires when ready. While it is not firing, the air update runs first
 * and then it fires when ready.
 */
final class StateController implements Tickable {
    private Sprite owner;
    private ActorSprite ownerState;

    public StateController(Sprite sprite) {
        this.owner = sprite;
        // The actor is captured once here, so tick keeps this reference even if owner.actor is
        // later reassigned.
        this.ownerState = this.owner.actor;
    }

    public final void tick() {
        if (!this.ownerState.isDead()) {
            if (this.owner.isFiring()) {
                if (this.owner.isDying()) {
                    this.owner.dieNow();
                } else if (this.owner.isBlocked()) {
                    // Turns the owner when it faces away from the actor: facing 2 with the actor
                    // at a smaller x, or facing 8 with it at a larger x.
                    if (this.owner.facing == 2 && this.owner.x > this.ownerState.x) {
                        this.owner.turnAround();
                    } else if (this.owner.facing == 8 && this.owner.x < this.ownerState.x) {
                        this.owner.turnAround();
                    }
                    this.owner.stop();
                } else {
                    if (this.owner.isReady()) {
                        this.owner.fire();
                    }
                }
            } else {
                this.owner.updateAir();
                if (this.owner.isReady()) {
                    this.owner.fire();
                }
            }
        }
    }
}
