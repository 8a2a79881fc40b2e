/*
 * Keeps a list of animated Display effects that are created and removed by id and drawn together
 * at one shared position. Each effect is drawn at the given point plus its own vertical offset,
 * and each drawn effect's animation is then advanced by 100.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class EffectList {
    Vector effects = new Vector();

    /**
     * Returns null and adds nothing when Display.create gives null; the third argument becomes the
     * looping flag.
     */
    public Display addEffect(int animId, int param, boolean isMissEffect) {
        Display anim = Display.create(animId, false);
        if (anim != null) {
            anim.setAnim(param, 0);
            anim.reset();
            anim.setLooping(isMissEffect);
            effects.addElement(anim);
        }
        return anim;
    }

    public void removeEffect(int animId) {
        for (int i = 0; i < effects.size(); i++) {
            Display anim = (Display)effects.elementAt(i);
            if (animId == anim.getId()) {
                effects.removeElement(anim);
                return;
            }
        }
    }

    public void drawEffects(Graphics pGraphics, int pX, int pY) {
        for (int i = 0; i < effects.size(); i++) {
            Display anim = (Display)effects.elementAt(i);
            anim.draw(pX, pY + anim.getOffsetY(), pGraphics);
            if (!anim.isDone() && !anim.isLooping()) {
                effects.removeElement(anim);
            }

            anim.update(100);
        }

    }
}
