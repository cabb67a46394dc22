/*
 * Builds the widgets' icons in three ways. Named vector glyphs are painted by drawIcon on a
 * hinted, translated and scaled copy of the Graphics. File-type tiles and form controls paint
 * palette shapes and reuse drawIcon for their marks, and classpath PNGs are scaled once and
 * cached. Every icon except the PNGs extends SizedIcon, so its reported size is fixed at creation
 * and never depends on what it paints, and palette colours are read at paint time.
 */
package wdm.ui.widgets;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import wdm.ui.style.Palette;
import wdm.ui.style.Resources;

/**
 * Icônes vectorielles dessinées par nom, icônes de type de fichier, cases à cocher, boutons radio,
 * interrupteurs, et images PNG livrées avec le programme.
 *
 * Glyphs are drawn on a 24 x 24 grid scaled to the requested size, with a round 1.8 unit stroke.
 * An unknown name draws a neutral mark (a rounded square with a dot), never nothing.
 */
public final class Icons {

    /** PNG images already scaled, by "file:width:height". */
    private static final Map<String, Icon> IMAGE_CACHE = new ConcurrentHashMap<>();

    /**
     * Glyph coordinates run from 0 to 24 on both axes, and drawIcon scales them by size / GRID. At
     * size 16 one grid unit is 2/3 px and the 1.8 stroke is 1.2 px wide.
     */
    private static final double GRID = 24.0;

    private Icons() {
    }

    // ------------------------------------------------------------------ named glyphs

    /** Glyph in the secondary text colour, read at paint time. */
    public static Icon getIcon(String name, int size) {
        return new GlyphIcon(name, size, new Supplier<Color>() {
            @Override
            public Color get() {
                return Palette.getTextSecondary();
            }
        });
    }

    /**
     * The fixed tint is wrapped in a supplier so all three overloads share GlyphIcon. A null tint
     * paints in the main text colour.
     */
    public static Icon getIcon(String name, int size, final Color tint) {
        return new GlyphIcon(name, size, new Supplier<Color>() {
            @Override
            public Color get() {
                return tint;
            }
        });
    }

    /** The tint is asked for on every paint, so a theme change shows on the next repaint. */
    public static Icon getIcon(String name, int size, Supplier<Color> tint) {
        // A null supplier is allowed; GlyphIcon then paints in the main text colour.
        return new GlyphIcon(name, size, tint);
    }

    /**
     * Paints the glyph with its top-left corner at (x, y), size pixels square. The given context
     * is not changed: painting happens on a copy.
     */
    public static void drawIcon(Graphics2D g2, String name, double x, double y, int size, Color color) {
        // A zero or negative size draws nothing, which also keeps the scale below from becoming
        // zero.
        if (size <= 0) {
            return;
        }
        Graphics2D g = PaintUtil.applyHints((Graphics2D) g2.create());
        // Translating before scaling keeps x and y in pixels, while everything drawn afterwards is
        // in grid units.
        g.translate(x, y);
        g.scale(size / GRID, size / GRID);
        g.setColor(color != null ? color : Palette.getText());
        g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // A switch on a null String throws, so null is passed as a name that no case matches, and
        // it gets the fallback mark.
        drawGlyph(g, name == null ? "" : name);
        g.dispose();
    }

    // ------------------------------------------------------------------ file types

    /**
     * Colour of a file category, the same table as FileChooserDialog.iconFor. Any other category
     * gets the secondary text colour.
     */
    public static Color categoryColor(String category) {
        if (category == null) {
            return Palette.getTextSecondary();
        }
        // Categories are matched exactly and case-sensitively, so "Video" gets the default colour.
        switch (category) {
            case "folder":
            case "archive":
                // Folder and archive share one colour, and the Color is created anew on each call.
                return new Color(0xF59E0B);
            case "video":
                return new Color(0x8B5CF6);
            case "music":
                return new Color(0xEC4899);
            case "document":
                return new Color(0x3B82F6);
            case "torrent":
                return new Color(0x06B6D4);
            case "program":
                return new Color(0x10B981);
            default:
                return Palette.getTextSecondary();
        }
    }

    /**
     * A square tile for a file type (document, program, video, music, archive, torrent, other):
     * a rounded square in the category colour at low alpha with the type's glyph on it.
     */
    public static Icon iconFor(final String type, final int size) {
        return new SizedIcon(size, size) {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                // The colour is resolved on each paint, and null or unknown types get the
                // secondary text colour. A null type draws the "other" page, while an unknown type
                // draws drawGlyph's fallback mark.
                Color color = categoryColor(type);
                Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
                // Alpha 36 of 255 leaves only a faint wash of the category colour. The corner
                // rounding is 0.28 of the tile size.
                PaintUtil.fillRoundRect(g2, Palette.withAlpha(color, 36), x, y, size, size, size * 0.28);
                // Disposed before drawIcon is called, because drawIcon makes its own copy of the
                // original Graphics.
                g2.dispose();
                // Example: at size 32 the glyph is round(17.6) = 18 px, placed (32 - 18) / 2 = 7
                // px in from each edge.
                int glyph = (int) Math.round(size * 0.55);
                drawIcon((Graphics2D) g, type == null ? "other" : type,
                        x + (size - glyph) / 2.0, y + (size - glyph) / 2.0, glyph, color);
            }
        };
    }

    // ------------------------------------------------------------------ controls

    /** Check box square: accent fill and white check when selected, outlined panel otherwise. */
    public static Icon checkIcon(final boolean selected, final int size) {
        return new SizedIcon(size, size) {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
                // The corner rounding is a quarter of the side, for example 4 px on a 16 px box.
                double radius = size * 0.25;
                if (selected) {
                    PaintUtil.fillRoundRect(g2, Palette.getPrimaryAccent(), x, y, size, size, radius);
                    g2.dispose();
                    // The check glyph is 80 percent of the box, inset by 10 percent. On a 16 px
                    // box it is 13 px (12.8 rounded), placed 1.6 px in from the edge.
                    drawIcon((Graphics2D) g, "check", x + size * 0.1, y + size * 0.1,
                            (int) Math.round(size * 0.8), Color.WHITE);
                } else {
                    PaintUtil.fillRoundRect(g2, Palette.getPanel(), x, y, size, size, radius);
                    PaintUtil.drawRoundRect(g2, Palette.getOutline(), x, y, size, size, radius);
                    g2.dispose();
                }
            }
        };
    }

    /** Radio circle: accent ring and dot when selected, outlined panel otherwise. */
    public static Icon radio(final boolean selected, final int size) {
        return new SizedIcon(size, size) {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
                g2.setColor(Palette.getPanel());
                g2.fill(new Ellipse2D.Double(x, y, size, size));
                if (selected) {
                    // The ring grows thicker with size but is never thinner than 1.5 px: size 18
                    // gives 2 px, and size 9 gives 1.5 px.
                    double stroke = Math.max(1.5, size / 9.0);
                    g2.setColor(Palette.getPrimaryAccent());
                    g2.setStroke(new BasicStroke((float) stroke));
                    // The ring is inset by half the stroke width, so the whole ring, which is
                    // centred on its path, stays inside size x size.
                    g2.draw(new Ellipse2D.Double(x + stroke / 2, y + stroke / 2, size - stroke, size - stroke));
                    // The dot is 44 percent of the circle, about 7.9 px at size 18, and is
                    // centred.
                    double dot = size * 0.44;
                    g2.fill(new Ellipse2D.Double(x + (size - dot) / 2, y + (size - dot) / 2, dot, dot));
                } else {
                    g2.setColor(Palette.getOutline());
                    g2.setStroke(new BasicStroke(1f));
                    // The 0.5 inset puts the 1 px line on pixel centres, which keeps it inside the
                    // bounds.
                    g2.draw(new Ellipse2D.Double(x + 0.5, y + 0.5, size - 1, size - 1));
                }
                g2.dispose();
            }
        };
    }

    /**
     * The whole on/off switch, width x height: a pill track (accent when on, outline colour when
     * off) and a white knob at the right end when on, at the left end when off.
     */
    public static Icon toggleIcon(final boolean on, final int width, final int height) {
        return new SizedIcon(width, height) {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
                PaintUtil.fillRoundRect(g2, on ? Palette.getPrimaryAccent() : Palette.getOutline(),
                        x, y, width, height, height / 2.0);
                // The knob gap is a tenth of the height but at least 2 px. Example: height 20
                // gives an inset of 2 and a knob of 16 px. At width 36 the knob starts 36 - 2 - 16
                // = 18 px in when on, and 2 px in when off.
                double inset = Math.max(2, height / 10.0);
                double knob = height - inset * 2;
                double kx = on ? x + width - inset - knob : x + inset;
                // A faint black copy of the knob, drawn first and 0.5 px lower, shows as a thin
                // shadow below the white knob.
                g2.setColor(new Color(0, 0, 0, 30));
                g2.fill(new Ellipse2D.Double(kx, y + inset + 0.5, knob, knob));
                g2.setColor(Color.WHITE);
                g2.fill(new Ellipse2D.Double(kx, y + inset, knob, knob));
                g2.dispose();
            }
        };
    }

    // ------------------------------------------------------------------ PNG images

    /**
     * A PNG from the root of the classpath, scaled to width x height. A missing image gives a
     * blank icon of the same size, so layouts keep their room.
     */
    public static Icon getIcon(String file, int width, int height) {
        // The key keeps the name exactly as passed, so "a.png" and "/a.png" are cached separately
        // even though both load the same resource. A null file gives a key starting with "null".
        String key = file + ":" + width + ":" + height;
        Icon cached = IMAGE_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        // Only a cache miss loads and scales. The result is stored whether it is blank or not, so
        // a missing image is looked up only once per key.
        Image source = Resources.loadImage(file);
        Icon icon;
        if (source == null || width <= 0 || height <= 0) {
            // Negative sizes are raised to 0, so the blank icon never reports a negative size.
            icon = new SizedIcon(Math.max(0, width), Math.max(0, height));
        } else {
            // The image is scaled once into an ARGB image, which keeps the PNG's transparency, so
            // painting the icon needs no further scaling.
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = scaled.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            // No image observer is needed because ImageIO.read returns a fully decoded image, so
            // drawImage completes at once.
            g2.drawImage(source, 0, 0, width, height, null);
            g2.dispose();
            icon = new ImageIcon(scaled);
        }
        IMAGE_CACHE.put(key, icon);
        return icon;
    }

    // ------------------------------------------------------------------ glyph drawing

    private static void drawGlyph(Graphics2D g, String name) {
        // Each case draws in 24-unit grid coordinates with the colour and round stroke already
        // set. Lines and outlines are stroked, while dot fills.
        switch (name) {
            case "alert":
                // The triangle has its apex at the top centre and its base along y 20.5. The
                // stroke and dot below it form the exclamation mark.
                polygon(g, 12, 3, 22, 20.5, 2, 20.5);
                line(g, 12, 9.5, 12, 14);
                dot(g, 12, 17.2, 1.2);
                break;
            case "archive":
                // The lid runs across the top, with an open box hanging from its lower edge at y 9
                // and a handle slot in the box.
                g.draw(new RoundRectangle2D.Double(3, 4, 18, 5, 2, 2));
                polyline(g, 5, 9, 5, 20, 19, 20, 19, 9);
                line(g, 10, 13, 14, 13);
                break;
            case "arrow-left":
                line(g, 19, 12, 5, 12);
                polyline(g, 11, 6, 5, 12, 11, 18);
                break;
            case "bolt":
                polygon(g, 13, 2, 4, 14, 12, 14, 11, 22, 20, 10, 12, 10);
                break;
            case "check":
                polyline(g, 5, 12.5, 10, 17.5, 19, 7);
                break;
            case "check-circle":
                circle(g, 12, 12, 9.5);
                polyline(g, 8, 12.5, 11, 15.5, 16.5, 9);
                break;
            case "chevron-down":
                polyline(g, 6, 9, 12, 15, 18, 9);
                break;
            case "chevron-up":
                polyline(g, 6, 15, 12, 9, 18, 15);
                break;
            case "chevron-right":
                polyline(g, 9, 6, 15, 12, 9, 18);
                break;
            case "clock":
                circle(g, 12, 12, 9.5);
                polyline(g, 12, 7, 12, 12, 15.5, 14);
                break;
            case "cloud": {
                // Three overlapping ellipses and a filler rectangle are merged into one Area, so
                // only the outer contour is stroked and no overlap lines show inside.
                Area a = new Area(new Ellipse2D.Double(2.5, 10, 9, 9));
                a.add(new Area(new Ellipse2D.Double(7, 5, 10, 10)));
                a.add(new Area(new Ellipse2D.Double(12.5, 9, 9, 10)));
                a.add(new Area(new Rectangle2D.Double(7, 13, 10, 6)));
                g.draw(a);
                break;
            }
            case "convert":
                line(g, 4, 8, 18, 8);
                polyline(g, 15, 5, 18, 8, 15, 11);
                line(g, 20, 16, 6, 16);
                polyline(g, 9, 13, 6, 16, 9, 19);
                break;
            case "copy": {
                // The front sheet is a rounded square. The back sheet is only its visible left and
                // top edges, which meet in a small curved corner near (5, 5).
                g.draw(new RoundRectangle2D.Double(9, 9, 11, 11, 4, 4));
                Path2D p = new Path2D.Double();
                p.moveTo(5, 15);
                p.lineTo(5, 6);
                p.quadTo(5, 5, 6, 5);
                p.lineTo(15, 5);
                g.draw(p);
                break;
            }
            case "document":
                page(g);
                line(g, 9, 13, 16, 13);
                line(g, 9, 17, 16, 17);
                break;
            case "other":
                page(g);
                dot(g, 9, 15, 1.1);
                dot(g, 12.5, 15, 1.1);
                dot(g, 16, 15, 1.1);
                break;
            case "download":
                line(g, 12, 4, 12, 15);
                polyline(g, 7, 10, 12, 15, 17, 10);
                line(g, 5, 20, 19, 20);
                break;
            case "folder":
                // The tab is the raised left part of the top edge, at y 6, which slopes down
                // between x 9 and 11 to the body's top at y 8.
                polygon(g, 3, 6, 9, 6, 11, 8, 21, 8, 21, 19, 3, 19);
                break;
            case "globe":
                circle(g, 12, 12, 9.5);
                g.draw(new Ellipse2D.Double(8, 2.5, 8, 19));
                line(g, 2.5, 12, 21.5, 12);
                break;
            case "info":
                circle(g, 12, 12, 9.5);
                line(g, 12, 11, 12, 16.5);
                dot(g, 12, 7.8, 1.2);
                break;
            case "lock":
                g.draw(new RoundRectangle2D.Double(5, 11, 14, 10, 4, 4));
                // The shackle is the upper half (0 to 180 degrees) of a radius 4 circle centred at
                // (12, 8). Its legs continue from y 8 down to the body's top at y 11.
                g.draw(new Arc2D.Double(8, 4, 8, 8, 0, 180, Arc2D.OPEN));
                line(g, 8, 8, 8, 11);
                line(g, 16, 8, 16, 11);
                break;
            case "minus":
                line(g, 5, 12, 19, 12);
                break;
            case "music":
                // The note heads have radius 3. Each stem starts at the right edge of its head (7
                // + 3 = 10 and 17 + 3 = 20), and the last line is the beam joining the stem tops.
                circle(g, 7, 17, 3);
                circle(g, 17, 15, 3);
                line(g, 10, 17, 10, 5);
                line(g, 20, 15, 20, 3);
                line(g, 10, 5, 20, 3);
                break;
            case "plus":
                line(g, 12, 5, 12, 19);
                line(g, 5, 12, 19, 12);
                break;
            case "program":
                g.draw(new RoundRectangle2D.Double(3, 4, 18, 16, 4, 4));
                line(g, 3, 8.5, 21, 8.5);
                polyline(g, 7, 12, 9.5, 14.25, 7, 16.5);
                line(g, 12, 16.5, 16, 16.5);
                break;
            case "refresh":
                // The arc has centre (12, 12) and radius 7.5. It starts at the top (90 degrees)
                // and sweeps 270 degrees counter-clockwise, which leaves the top-right quarter
                // open.
                g.draw(new Arc2D.Double(4.5, 4.5, 15, 15, 90, 270, Arc2D.OPEN));
                // The arrowhead's tip (12, 4.5) is the arc's starting point at the top of the
                // circle.
                polyline(g, 9, 1.5, 12, 4.5, 9, 7.5);
                break;
            case "search":
                circle(g, 10.5, 10.5, 6.5);
                line(g, 15.5, 15.5, 20.5, 20.5);
                break;
            case "server":
                g.draw(new RoundRectangle2D.Double(3, 4, 18, 7, 3, 3));
                g.draw(new RoundRectangle2D.Double(3, 13, 18, 7, 3, 3));
                dot(g, 7, 7.5, 1.1);
                dot(g, 7, 16.5, 1.1);
                break;
            case "shield": {
                Path2D p = new Path2D.Double();
                p.moveTo(12, 2.5);
                p.lineTo(20, 5.5);
                p.lineTo(20, 11);
                p.curveTo(20, 16, 16.5, 19.5, 12, 21.5);
                p.curveTo(7.5, 19.5, 4, 16, 4, 11);
                p.lineTo(4, 5.5);
                p.closePath();
                g.draw(p);
                break;
            }
            case "star": {
                Path2D p = new Path2D.Double();
                for (int i = 0; i < 10; i++) {
                    // Points alternate between the outer radius 10 and the inner radius 4.2,
                    // starting straight up.
                    double r = i % 2 == 0 ? 10 : 4.2;
                    // Each step turns 36 degrees, so the ten points complete one full turn before
                    // closePath.
                    double angle = -Math.PI / 2 + i * Math.PI / 5;
                    double px = 12 + r * Math.cos(angle);
                    // The centre sits at y 12.8, so the top point is at y 2.8 and the two lower
                    // outer points are at about y 20.9 (12.8 + 10 sin 54°).
                    double py = 12.8 + r * Math.sin(angle);
                    if (i == 0) {
                        p.moveTo(px, py);
                    } else {
                        p.lineTo(px, py);
                    }
                }
                p.closePath();
                g.draw(p);
                break;
            }
            case "torrent": {
                // A magnet: a thick U drawn as its outline, with the two pole caps marked.
                Path2D p = new Path2D.Double();
                // The outer edge runs down the left arm from the top, around the bottom of a
                // radius 7 half circle centred at (12, 12), and up the right arm to y 3.
                p.moveTo(5, 3);
                p.lineTo(5, 12);
                // Appending with connect set to true joins the arc to the current point with a
                // line instead of starting a new subpath, so the outline stays one closed path.
                p.append(new Arc2D.Double(5, 5, 14, 14, 180, 180, Arc2D.OPEN), true);
                p.lineTo(19, 3);
                p.lineTo(14.5, 3);
                p.lineTo(14.5, 12);
                // The inner edge runs back along a radius 2.5 half circle. The negative extent
                // reverses the direction, going from (14.5, 12) under the centre to (9.5, 12).
                p.append(new Arc2D.Double(9.5, 9.5, 5, 5, 0, -180, Arc2D.OPEN), true);
                p.lineTo(9.5, 3);
                p.closePath();
                g.draw(p);
                // The cap marks cross each 4.5 unit arm halfway down its straight part, which runs
                // from y 3 to y 12.
                line(g, 5, 7.5, 9.5, 7.5);
                line(g, 14.5, 7.5, 19, 7.5);
                break;
            }
            case "trash":
                line(g, 4, 6, 20, 6);
                polyline(g, 6, 6, 7, 20.5, 17, 20.5, 18, 6);
                polyline(g, 9, 6, 9, 3.5, 15, 3.5, 15, 6);
                line(g, 10, 10, 10, 16.5);
                line(g, 14, 10, 14, 16.5);
                break;
            case "video":
                g.draw(new RoundRectangle2D.Double(3, 6, 13, 12, 4, 4));
                polyline(g, 16, 10, 21, 7, 21, 17, 16, 14);
                break;
            case "x":
                line(g, 6, 6, 18, 18);
                line(g, 18, 6, 6, 18);
                break;
            default:
                g.draw(new RoundRectangle2D.Double(5, 5, 14, 14, 6, 6));
                dot(g, 12, 12, 1.5);
                break;
        }
    }

    /** A page with a folded top-right corner. */
    private static void page(Graphics2D g) {
        polygon(g, 6, 3, 14, 3, 19, 8, 19, 21, 6, 21);
        polyline(g, 14, 3, 14, 8, 19, 8);
    }

    private static void line(Graphics2D g, double x1, double y1, double x2, double y2) {
        g.draw(new Line2D.Double(x1, y1, x2, y2));
    }

    /** Takes x, y pairs. */
    private static void polyline(Graphics2D g, double... points) {
        g.draw(path(points));
    }

    /** A polyline closed back to its first point. */
    private static void polygon(Graphics2D g, double... points) {
        Path2D p = path(points);
        // closePath adds the edge back to the start, and the stroke then forms a join there
        // instead of leaving two round caps.
        p.closePath();
        g.draw(p);
    }

    private static Path2D path(double... points) {
        Path2D p = new Path2D.Double();
        // path needs at least one x, y pair or the indexing throws. An odd trailing value is
        // ignored because of the i + 1 test.
        p.moveTo(points[0], points[1]);
        for (int i = 2; i + 1 < points.length; i += 2) {
            p.lineTo(points[i], points[i + 1]);
        }
        return p;
    }

    private static void circle(Graphics2D g, double cx, double cy, double r) {
        g.draw(new Ellipse2D.Double(cx - r, cy - r, r * 2, r * 2));
    }

    private static void dot(Graphics2D g, double cx, double cy, double r) {
        g.fill(new Ellipse2D.Double(cx - r, cy - r, r * 2, r * 2));
    }

    // ------------------------------------------------------------------ icon classes

    private static final class GlyphIcon extends SizedIcon {
        private final String name;
        private final Supplier<Color> tint;

        GlyphIcon(String name, int size, Supplier<Color> tint) {
            super(size, size);
            this.name = name;
            this.tint = tint;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // width is the side of the square. A null tint, or a supplier that returns null,
            // paints in the main text colour.
            drawIcon((Graphics2D) g, name, x, y, width, tint != null ? tint.get() : null);
        }
    }

    /** A blank icon of a fixed size; the other icons paint over it. */
    private static class SizedIcon implements Icon {
        protected final int width;
        protected final int height;

        SizedIcon(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Nothing to paint: it only reserves room.
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public int getIconHeight() {
            return height;
        }
    }
}
