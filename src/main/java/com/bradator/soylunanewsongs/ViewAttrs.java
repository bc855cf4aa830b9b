// Attribute sets read by the app's own views (ids ascending, as obtainStyledAttributes needs).
package com.bradator.soylunanewsongs;

final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class styleable {
        private styleable() {
        }

        // 0 adjust bitmask (1 height from width, 2 width from height), 1 heightRatio, 2 referenceView, 3 widthRatio
        static final int[] AspectRatioImageView = {
            R.attr.adjust, R.attr.heightRatio, R.attr.referenceView, R.attr.widthRatio
        };
    }
}
