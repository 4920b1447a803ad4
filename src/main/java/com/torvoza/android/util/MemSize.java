/*
 * Holds a memory amount as a number plus a Unit and converts between units by going through bytes.
 * It formats the amount with at most one decimal and a unit label from a string array resource.
 */
package com.torvoza.android.util;

import com.torvoza.android.R;

import java.text.NumberFormat;

public final class MemSize {
    /**
     * Order matters: stepping up uses ordinal + 1, so base-10 and base-2 units alternate, and
     * toString indexes mem_units by ordinal.
     */
    public static enum Unit {
        B_BASE10(1),
        B(1),
        KB_BASE10(Math.pow(10, 3)),
        KB(Math.pow(2, 10)),
        MB_BASE10(Math.pow(10, 6)),
        MB(Math.pow(2, 20)),
        GB_BASE10(Math.pow(10, 9)),
        GB(Math.pow(2, 30));

        private double multiplier;

        Unit(double multiplier) {
            this.multiplier = multiplier;
        }

        private MemSize convert(double size, Unit to) {
            double inBytes = size * multiplier;
            return to.create(inBytes / to.multiplier);
        }

        public MemSize create(double size) {
            return new MemSize(size, this);
        }
    }

    private double size;
    private Unit unit;

    private MemSize(double size, Unit unit) {
        this.size = size;
        this.unit = unit;
    }

    public MemSize convert(Unit to) {
        return unit.convert(size, to);
    }

    /**
     * Climbs one unit at a time while the next value exceeds 1. For example, 2048 B becomes 2.048
     * KB_BASE10, then 2 KB, and stops there because MB_BASE10 would give 0.002048.
     */
    public MemSize convertToHighestHumanReadableForm() {
        MemSize size = this;
        if (!unit.equals(Unit.GB)) {
            MemSize next = this.convert(Unit.values()[unit.ordinal() + 1]);
            if (next.size <= 1) {
            } else {
                size = next.convertToHighestHumanReadableForm();
            }
        }
        return size;
    }

    public double getSize() {
        return size;
    }

    public Unit getUnit() {
        return unit;
    }

    @Override
    public String toString() {
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(1);

        String[] mem_units = com.torvoza.android.Application.get().getResources().getStringArray(R.array.mem_units);
        String mem_unit = mem_units[unit.ordinal()];
        return numberFormat.format(size) + " " + mem_unit;
    }
}
