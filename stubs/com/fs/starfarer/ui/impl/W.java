// Stand-in for the game's com.fs.starfarer.ui.impl.W: a skill icon's display layer (bonus frame, image) and the factory of skill icons, no rendering.
package com.fs.starfarer.ui.impl;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.rpg.Person;
import com.fs.starfarer.ui.c;
import com.fs.starfarer.ui.interfacenew;
import com.fs.starfarer.ui.n;

public class W extends interfacenew {
    private final c image = new c();
    /** The frame drawn over the image. */
    public c \u00f8\u00d20O00 = new c();
    /** Whether the layer still has its built-in size. */
    public boolean \u00d3\u00d30O00 = true;
    /** 1 = bright (selected) frame, 0 = plain. */
    private int bonus;

    public W(float size) {
        getPosition().setSize(size, size);
        add(image).setSize(size, size);
        add(\u00f8\u00d20O00).setSize(size, size);
    }

    public int getBonus() { return bonus; }
    public void setBonus(int bonus) { this.bonus = bonus; }
    public UIComponentAPI getImage() { return image; }

    /** The icon button: named after the skill, "*" while the person has it elite (read when shown, as the icon is drawn). */
    public static class SkillButton extends n {
        private final Person person;
        private final String skillId;

        public SkillButton(String name, Person person, String skillId) {
            super(name, false, null);
            this.person = person;
            this.skillId = skillId;
        }

        public String getText() {
            String t = super.getText();
            return t == null || t.isEmpty() || person.getStats().getSkillLevel(skillId) < 2f ? t : t + "*";
        }
    }

    /** A skill icon: a panel with the icon button, named after the skill ("*" = elite). */
    public static interfacenew o00000(Person person, String skillId, float size, boolean small) {
        String name = skillId;
        try { name = Global.getSettings().getSkillSpec(skillId).getName(); } catch (Throwable ignored) { }
        interfacenew wrap = new interfacenew();
        wrap.getPosition().setSize(size, size);
        n button = new SkillButton(name, person, skillId);
        button.getPosition().setSize(size, size);
        button.setRenderer(new IconRenderer(new W(size)));
        wrap.add(button).inTL(0f, 0f);
        return wrap;
    }
}
