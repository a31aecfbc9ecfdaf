package net.evlavel.entity.goal;

import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.evlavel.entity.PackWolf;
import net.evlavel.pack.PackState;
import net.evlavel.pack.EvlaVel;

/**
 * Vanilla melee attack, active only while the pack is in ENGAGE state.
 * The wolf barks now and then while fighting.
 */
public class PackEngageGoal extends MeleeAttackGoal {

    private final PackWolf wolf;

    public PackEngageGoal(PackWolf wolf, double speedModifier) {
        // The true flag keeps the melee goal following the target even when it is not visible.
        super(wolf, speedModifier, true);
        this.wolf = wolf;
    }

    private boolean engaging() {
        EvlaVel pack = wolf.getPack();
        return pack != null && pack.getState() == PackState.ENGAGE;
    }

    @Override
    public boolean canUse() {
        // The pack state is checked first, so vanilla target checks run only while engaging.
        return engaging() && super.canUse();
    }

    @Override
    public boolean canContinueToUse() {
        return engaging() && super.canContinueToUse();
    }

    @Override
    public void tick() {
        super.tick();
        // Barks come on about one tick in 80, around every 4 seconds at 20 ticks per second.
        if (wolf.getRandom().nextInt(80) == 0) {
            wolf.tryBark();
        }
    }
}
