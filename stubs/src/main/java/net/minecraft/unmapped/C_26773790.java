// Stands in for Minecraft 1.8.9's VertexFormat: elements with their byte offsets.
package net.minecraft.unmapped;

import java.util.ArrayList;
import java.util.List;

public class C_26773790 {
    private final List<C_28271920> f_77733067 = new ArrayList<>();
    private final List<Integer> f_35947310 = new ArrayList<>();
    private final List<Integer> uvOffsets = new ArrayList<>();
    private int nextOffset;
    private int colorOffset = -1;
    private int normalOffset = -1;

    public C_26773790() {
    }

    public C_26773790(C_26773790 format) {
        this();
        for (C_28271920 element : format.f_77733067) this.m_47489906(element);
        this.nextOffset = format.nextOffset;
    }

    public void m_14371577() {
        this.f_77733067.clear();
        this.f_35947310.clear();
        this.uvOffsets.clear();
        this.nextOffset = 0;
        this.colorOffset = -1;
        this.normalOffset = -1;
    }

    /**
     * A second position element is added too; the game warns and skips it.
     */
    public C_26773790 m_47489906(C_28271920 element) {
        this.f_77733067.add(element);
        this.f_35947310.add(this.nextOffset);
        switch (element.m_75237303()) {
            case f_57868036 -> this.normalOffset = this.nextOffset;
            case f_33471100 -> this.colorOffset = this.nextOffset;
            case f_45563463 -> this.uvOffsets.add(element.getIndex(), this.nextOffset);
            default -> {
            }
        }
        this.nextOffset += element.getSize();
        return this;
    }

    public int m_87337626() {
        return this.nextOffset;
    }

    public int m_56270704() {
        return this.nextOffset / 4;
    }

    public int m_06243885(int index) {
        return this.f_35947310.get(index);
    }

    public int m_80510610(int index) {
        return this.uvOffsets.get(index);
    }

    public int m_81798117() {
        return this.colorOffset;
    }

    public int m_46462542() {
        return this.normalOffset;
    }

    public List<C_28271920> m_64127536() {
        return this.f_77733067;
    }

    public int getElementCount() {
        return this.f_77733067.size();
    }

    public C_28271920 getElement(int index) {
        return this.f_77733067.get(index);
    }
}
