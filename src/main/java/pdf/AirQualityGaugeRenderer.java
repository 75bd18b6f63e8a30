/*
 * Draws a semicircular gauge for one average value into a band of a PDF page. drawGauge sizes the
 * gauge from the band height and the page width between the margins. It then paints the title,
 * four coloured wedges from left (180°) to right (0°), an outline and baseline, a triangular
 * pointer, a white hub, and the value with its units. mapValueToAngle places the pointer by
 * interpolating the value inside the threshold band it falls in. GaugeConfiguration carries the
 * inputs, and GaugeRenderingResult reports the radius that was drawn.
 */
package pdf;

import java.io.IOException;
import java.text.DecimalFormat;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Utility responsible for drawing a colorful air quality gauge into a PDF page.
 */
final class AirQualityGaugeRenderer {

    /**
     * Start and end angles of each wedge, in degrees counter-clockwise from the positive x axis,
     * so the value scale runs left to right across the top half of the circle.
     */
    private static final float[][] SEGMENT_ANGLES = { { 180, 135 }, { 135, 90 }, { 90, 45 }, { 45, 0 } };
    /**
     * RGB components in 0–1, one row per wedge, in the same order as SEGMENT_ANGLES.
     */
    private static final float[][] SEGMENT_COLORS = {
        { 0.5647059f, 0.83529412f, 1.0f },
        { 0.70980394f, 0.9607843f, 0.7019608f },
        { 1.0f, 0.92156863f, 0.5294118f },
        { 0.47058824f, 0.023529412f, 0.023529412f }
    };

    /**
     * Shorthand for equal left and right margins.
     */
    GaugeRenderingResult drawGauge(PDPageContentStream contentStream, PDPage page, PDFont fontBold, PDFont fontDefault,
            GaugeConfiguration configuration, float topY, float bottomLimit, float sideMargin) throws IOException {
        return drawGauge(contentStream, page, fontBold, fontDefault, configuration, topY, bottomLimit, sideMargin, sideMargin);
    }

    /**
     * Returns null instead of drawing when the inputs are missing or the band, the usable width or
     * the radius comes out non-positive.
     */
    GaugeRenderingResult drawGauge(PDPageContentStream contentStream, PDPage page, PDFont fontBold, PDFont fontDefault,
            GaugeConfiguration configuration, float topY, float bottomLimit, float leftMargin, float rightMargin) throws IOException {
        if (configuration == null || contentStream == null || page == null) {
            return null;
        }
        if (topY <= bottomLimit) {
            return null;
        }

        float availableHeight = topY - bottomLimit;
        // Both margins scale with the band and are clamped. For a 100pt band, the top is min(24,
        // 30) = 24 and the bottom is min(20, 25) = 20, which leaves 56pt for the radius.
        float desiredTopMargin = Math.max(12f, Math.min(24f, availableHeight * 0.3f));
        float desiredBottomMargin = Math.max(12f, Math.min(20f, availableHeight * 0.25f));
        float maxRadiusHeight = availableHeight - desiredTopMargin - desiredBottomMargin;
        if (maxRadiusHeight <= 0) {
            return null;
        }

        float pageWidth = page.getMediaBox().getWidth();
        float usableWidth = pageWidth - leftMargin - rightMargin;
        if (usableWidth <= 0) {
            return null;
        }
        float maxRadiusWidth = usableWidth / 2f;
        // The radius is capped at 68pt, at the height budget and at half the usable width. With
        // 56pt of height and a wide page, it comes out as 56.
        float gaugeRadius = Math.min(68f, maxRadiusHeight);
        gaugeRadius = Math.min(gaugeRadius, maxRadiusWidth);
        // Below 24pt the radius is raised to 24, limited only by width, so it can exceed
        // maxRadiusHeight. A 50pt band gives margins of 15 and 12.5, so maxRadiusHeight is 22.5,
        // yet a 24pt radius is drawn.
        if (gaugeRadius < 24f) {
            gaugeRadius = Math.min(Math.max(maxRadiusHeight, 24f), maxRadiusWidth);
        }
        if (gaugeRadius <= 0) {
            return null;
        }

        int titleFontSize = 12;
        float titleSpacing = 12f;
        // Cap height is in 1/1000 em units, so it is scaled by the font size to get points.
        float titleTextHeight = fontBold.getFontDescriptor().getCapHeight() / 1000.0f * titleFontSize;

        float totalGaugeHeight = titleSpacing + titleTextHeight + gaugeRadius + desiredBottomMargin;
        float extraSpace = availableHeight - totalGaugeHeight;
        // Half of the leftover space is added below the gauge to centre it vertically. If the
        // gauge is taller than the band, the leftover is negative and the gauge moves down.
        float verticalShift = extraSpace / 2f;

        float actualBottomMargin = desiredBottomMargin + verticalShift;

        float baseY = bottomLimit + actualBottomMargin;
        float centerX = leftMargin + usableWidth / 2f;
        // The centre sits on the baseline, so only the upper half-disc lies above baseY.
        float centerY = baseY;

        float titleY = centerY + gaugeRadius + titleSpacing;
        float safeTitleY = centerY + gaugeRadius + 6f;
        if (titleY < safeTitleY) {
            titleY = safeTitleY;
        }

        contentStream.saveGraphicsState();
        contentStream.setNonStrokingColor(0f);
        drawCenteredText(contentStream, fontBold, titleFontSize, configuration.title, centerX, titleY);
        contentStream.restoreGraphicsState();

        // The wedges are painted before the outline and baseline so the black strokes lie on top
        // of the colour edges.
        for (int i = 0; i < SEGMENT_ANGLES.length; i++) {
            float[] color = SEGMENT_COLORS[i];
            float[] angles = SEGMENT_ANGLES[i];
            drawGaugeSegment(contentStream, centerX, centerY, gaugeRadius, angles[0], angles[1], color[0], color[1], color[2]);
        }

        contentStream.saveGraphicsState();
        contentStream.setStrokingColor(0f);
        contentStream.setLineWidth(1.5f);
        drawGaugeArc(contentStream, centerX, centerY, gaugeRadius, 180f, 0f);
        contentStream.stroke();
        contentStream.restoreGraphicsState();

        contentStream.saveGraphicsState();
        contentStream.setStrokingColor(0f);
        contentStream.setLineWidth(1.5f);
        contentStream.moveTo(centerX - gaugeRadius, centerY);
        contentStream.lineTo(centerX + gaugeRadius, centerY);
        contentStream.stroke();
        contentStream.restoreGraphicsState();

        // A NaN or infinite value puts the pointer at angle 0, but the label below still reads N/A
        // because it tests the original double.
        float averageValue = (float) configuration.averageValue;
        if (Float.isNaN(averageValue) || Float.isInfinite(averageValue)) {
            averageValue = 0f;
        }

        // Hub radius for a 68pt gauge: 21.76 clamped to [12, 34], times 1.2 gives 26.11, under the
        // 40.8 cap.
        float innerRadius = Math.min(Math.max(gaugeRadius * 0.32f, 12f), gaugeRadius * 0.5f);
        innerRadius *= 1.2f;
        float maxInnerRadius = gaugeRadius * 0.6f;
        if (innerRadius > maxInnerRadius) {
            innerRadius = maxInnerRadius;
        }

        float pointerLineWidth = Math.max(2.5f, gaugeRadius * 0.04f);

        contentStream.saveGraphicsState();
        float pointerAngle = mapValueToAngle(averageValue, configuration.thresholds);
        float radians = (float) Math.toRadians(pointerAngle);
        float directionX = (float) Math.cos(radians);
        float directionY = (float) Math.sin(radians);

        // Tip distance from the centre, kept at least 6pt inside the rim. For a 68pt gauge this is
        // min(62, 26.11 + 14.96) = 41.07.
        float pointerLength = Math.min(gaugeRadius - 6f, innerRadius + Math.max(12f, gaugeRadius * 0.22f));
        if (pointerLength <= 0) {
            pointerLength = Math.min(gaugeRadius * 0.6f, gaugeRadius);
        }

        // The triangle's base is kept outside the hub plus one line width and short of the tip.
        // For a 68pt gauge, 41.07 − 9.14 = 31.93, which clears 26.11 + 2.72. The later steps only
        // shrink it when the tip is too close.
        float bodyEnd = Math.max(innerRadius * 0.45f, pointerLength - Math.max(6f, innerRadius * 0.35f));
        float clearance = Math.max(pointerLineWidth, gaugeRadius * 0.03f);
        if (bodyEnd < innerRadius + clearance) {
            bodyEnd = innerRadius + clearance;
        }
        if (bodyEnd >= pointerLength) {
            bodyEnd = Math.max(innerRadius + pointerLineWidth, pointerLength - Math.max(1.5f, pointerLineWidth));
        }
        if (bodyEnd >= pointerLength) {
            bodyEnd = Math.max(pointerLength - 2f, innerRadius * 0.3f);
        }
        if (bodyEnd < 0) {
            bodyEnd = 0f;
        }

        float bodyHalfWidth = Math.max(innerRadius * 0.45f, gaugeRadius * 0.12f);

        float tipX = centerX + directionX * pointerLength;
        float tipY = centerY + directionY * pointerLength;

        float baseX = centerX + directionX * bodyEnd;
        float baseY2 = centerY + directionY * bodyEnd;

        // Rotating the direction by 90° gives the axis along which the base corners are offset.
        float perpendicularX = -directionY;
        float perpendicularY = directionX;

        float leftBaseX = baseX + perpendicularX * bodyHalfWidth;
        float leftBaseY = baseY2 + perpendicularY * bodyHalfWidth;
        float rightBaseX = baseX - perpendicularX * bodyHalfWidth;
        float rightBaseY = baseY2 - perpendicularY * bodyHalfWidth;

        contentStream.setNonStrokingColor(1f);
        contentStream.setStrokingColor(0f);
        contentStream.setLineWidth(pointerLineWidth);
        contentStream.moveTo(leftBaseX, leftBaseY);
        contentStream.lineTo(tipX, tipY);
        contentStream.lineTo(rightBaseX, rightBaseY);
        contentStream.closePath();
        // A PDF fill ends the current path, so the same triangle is traced again for the black
        // stroke.
        contentStream.fill();
        contentStream.moveTo(leftBaseX, leftBaseY);
        contentStream.lineTo(tipX, tipY);
        contentStream.lineTo(rightBaseX, rightBaseY);
        contentStream.closePath();
        contentStream.stroke();
        contentStream.restoreGraphicsState();

        // The hub is painted after the pointer so its white disc and outline sit above anything
        // underneath, and the text lands on white.
        contentStream.saveGraphicsState();
        contentStream.setNonStrokingColor(1f);
        fillCircle(contentStream, centerX, centerY, innerRadius);

        contentStream.setStrokingColor(0f);
        contentStream.setLineWidth(pointerLineWidth);
        // Using drawGaugeArc over 360° gives a 60-segment outline, finer than the 24-sided fill
        // polygon.
        drawGaugeArc(contentStream, centerX, centerY, innerRadius, 0f, 360f);
        contentStream.stroke();
        contentStream.restoreGraphicsState();

        boolean hasMeasurement = !Double.isNaN(configuration.averageValue)
                && !Double.isInfinite(configuration.averageValue);
        String centerValueText = hasMeasurement ? configuration.numberFormat.format(configuration.averageValue) : "N/A";
        String centerUnitText = hasMeasurement ? configuration.units : "";

        contentStream.setNonStrokingColor(0f);
        // For a 26.11pt hub, 19.58 is clamped to 18 for the value and 11.75 rounds to 12 for the
        // units.
        int valueFontSize = Math.round(Math.max(12f, Math.min(18f, innerRadius * 0.75f)));
        int unitFontSize = Math.round(Math.max(6f, Math.min(12f, innerRadius * 0.45f)));

        float pointerLabelSpacing = Math.max(2f, innerRadius * 0.1f);
        float valueTextHeight = fontBold.getFontDescriptor().getCapHeight() / 1000.0f * valueFontSize;
        float unitTextHeight = fontDefault.getFontDescriptor().getCapHeight() / 1000.0f * unitFontSize;
        float totalTextHeight = valueTextHeight + (centerUnitText.isEmpty() ? 0f : pointerLabelSpacing + unitTextHeight);

        float valueY;
        float unitY;
        // Without units, the value's cap height is centred on the hub centre. Otherwise the
        // value-plus-units block is centred, with the units baseline at the bottom.
        if (centerUnitText.isEmpty()) {
            valueY = centerY - valueTextHeight / 2f;
            unitY = valueY;
        } else {
            // units sit below the value
            unitY = centerY - totalTextHeight / 2f;
            valueY = unitY + unitTextHeight + pointerLabelSpacing;
        }

        drawCenteredText(contentStream, fontBold, valueFontSize, centerValueText, centerX, valueY);
        if (!centerUnitText.isEmpty()) {
            drawCenteredText(contentStream, fontDefault, unitFontSize, centerUnitText, centerX, unitY);
        }

        return new GaugeRenderingResult(gaugeRadius);
    }

    /**
     * Ranges from 0 to thresholds[0], then from each threshold to the next, map onto consecutive
     * wedges, read as ascending upper bounds. With {50,100,150,200} and value 75, the first band
     * is passed, then the ratio is (75−50)/50 = 0.5 in the 135→90 wedge, giving 112.5°. Values ≤ 0
     * return 180 and values above the last threshold return 0.
     */
    private float mapValueToAngle(float value, float[] thresholds) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return 0f;
        }
        if (value <= 0f) {
            return SEGMENT_ANGLES[0][0];
        }
        float lower = 0f;
        float startAngle = SEGMENT_ANGLES[0][0];
        for (int i = 0; i < thresholds.length; i++) {
            float upper = thresholds[i];
            float endAngle = SEGMENT_ANGLES[i][1];
            if (value <= upper) {
                float range = upper - lower;
                // An empty or reversed band snaps to its end angle instead of dividing by zero or
                // a negative range.
                if (range <= 0) {
                    return endAngle;
                }
                float ratio = (value - lower) / range;
                return startAngle + (endAngle - startAngle) * ratio;
            }
            lower = upper;
            startAngle = endAngle;
        }
        return SEGMENT_ANGLES[SEGMENT_ANGLES.length - 1][1];
    }

    /**
     * Fills a pie wedge: a path from the centre out along the arc and back. A 45° wedge uses
     * max(4, round(7.5)) = 8 steps, so it has 9 arc points.
     */
    private void drawGaugeSegment(PDPageContentStream contentStream, float centerX, float centerY, float radius,
            float startAngle, float endAngle, float red, float green, float blue) throws IOException {
        contentStream.saveGraphicsState();
        contentStream.setNonStrokingColor(red, green, blue);
        contentStream.moveTo(centerX, centerY);
        int steps = Math.max(4, Math.round(Math.abs(startAngle - endAngle) / 6f));
        for (int i = 0; i <= steps; i++) {
            float angle = (float) Math.toRadians(startAngle + (endAngle - startAngle) * i / steps);
            float x = centerX + (float) Math.cos(angle) * radius;
            float y = centerY + (float) Math.sin(angle) * radius;
            contentStream.lineTo(x, y);
        }
        contentStream.closePath();
        contentStream.fill();
        contentStream.restoreGraphicsState();
    }

    /**
     * Only builds an open polyline path with about 6° per step and at least 6 steps. The caller
     * must stroke it.
     */
    private void drawGaugeArc(PDPageContentStream contentStream, float centerX, float centerY, float radius,
            float startAngle, float endAngle) throws IOException {
        int steps = Math.max(6, Math.round(Math.abs(startAngle - endAngle) / 6f));
        float angleStep = (endAngle - startAngle) / steps;
        contentStream.moveTo(centerX + (float) Math.cos(Math.toRadians(startAngle)) * radius,
                centerY + (float) Math.sin(Math.toRadians(startAngle)) * radius);
        for (int i = 1; i <= steps; i++) {
            float angle = (float) Math.toRadians(startAngle + angleStep * i);
            float x = centerX + (float) Math.cos(angle) * radius;
            float y = centerY + (float) Math.sin(angle) * radius;
            contentStream.lineTo(x, y);
        }
    }

    /**
     * Approximates the disc with a 24-sided polygon and fills it in the current colour.
     */
    private void fillCircle(PDPageContentStream contentStream, float centerX, float centerY, float radius)
            throws IOException {
        int segments = 24;
        contentStream.moveTo(centerX + radius, centerY);
        for (int i = 1; i <= segments; i++) {
            double angle = 2 * Math.PI * i / segments;
            float x = centerX + (float) Math.cos(angle) * radius;
            float y = centerY + (float) Math.sin(angle) * radius;
            contentStream.lineTo(x, y);
        }
        contentStream.closePath();
        contentStream.fill();
    }

    private void drawCenteredText(PDPageContentStream contentStream, PDFont font, int fontSize, String text, float centerX,
            float baselineY) throws IOException {
        if (text == null) {
            return;
        }
        String normalizedText = PdfUtils.normalizeForPdf(font, text);
        // Width is measured on the normalized string, the same one shown, so centring matches the
        // drawn glyphs.
        float textWidth = font.getStringWidth(normalizedText) / 1000.0f * fontSize;
        contentStream.beginText();
        contentStream.setFont(font, fontSize);
        contentStream.newLineAtOffset(centerX - textWidth / 2f, baselineY);
        contentStream.showText(normalizedText);
        contentStream.endText();
    }

    static final class GaugeConfiguration {
        private final String title;
        private final String units;
        private final double averageValue;
        private final float[] thresholds;
        private final DecimalFormat numberFormat;

        GaugeConfiguration(String title, String units, double averageValue, float[] thresholds) {
            this(title, units, averageValue, thresholds, new DecimalFormat("#,##0"));
        }

        GaugeConfiguration(String title, String units, double averageValue, float[] thresholds, DecimalFormat numberFormat) {
            // Exactly one threshold per wedge is required. The array is cloned so later changes by
            // the caller do not move the pointer.
            if (thresholds == null || thresholds.length != SEGMENT_ANGLES.length) {
                throw new IllegalArgumentException("Four threshold values are required for the gauge.");
            }
            this.title = title;
            this.units = units;
            this.averageValue = averageValue;
            this.thresholds = thresholds.clone();
            this.numberFormat = numberFormat != null ? numberFormat : new DecimalFormat("#,##0");
        }
    }

    /**
     * Carries the radius actually chosen, which can differ from the 68pt maximum.
     */
    static final class GaugeRenderingResult {
        private final float gaugeRadius;

        GaugeRenderingResult(float gaugeRadius) {
            this.gaugeRadius = gaugeRadius;
        }

        float getGaugeRadius() {
            return gaugeRadius;
        }
    }
}
