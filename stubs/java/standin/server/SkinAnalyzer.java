/*
 * Stand-in for the backend's skin analysis (part of the stand-in backend server, see StandInServer):
 * turns the RGB and PL photos the app uploads into the six levels, the overall text and the product
 * recommendation that the result screens show. Levels come from colour statistics of the photos.
 */
package standin.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

final class SkinAnalyzer {

    /** Dimension 1..6: 水份, 油分, 敏感, 毛孔, 美白, 弹性. */
    static final String[] DIMENSIONS = {"水份", "油分", "敏感", "毛孔", "美白", "弹性"};

    /** LevelAbout per dimension, level 0..4. Level 0 is best except for 油分, where 2 is balanced. */
    static final String[][] WORDS = {
            {"充足", "适中", "轻度缺水", "缺水", "严重缺水"},
            {"很干", "偏干", "适中", "偏油", "很油"},
            {"不敏感", "轻微敏感", "轻度敏感", "中度敏感", "重度敏感"},
            {"细致", "较细致", "轻度粗大", "粗大", "明显粗大"},
            {"白皙", "较白", "自然", "偏暗", "暗沉"},
            {"紧致", "良好", "一般", "较差", "松弛"}};

    /** Advice per dimension: good, needs care, needs much care (油分: balanced, dry, oily). */
    static final String[][] REMARKS = {
            {"肌肤水份充足，保持日常补水即可。", "肌肤略缺水，建议每天使用保湿产品并多喝水。", "肌肤明显缺水，建议加强深层补水，避免频繁去角质。"},
            {"水油平衡，继续保持。", "皮脂分泌不足，建议使用滋润型乳霜，避免过度清洁。", "皮脂分泌旺盛，建议使用控油清洁产品，注意饮食清淡。"},
            {"肌肤屏障健康。", "肌肤有轻微泛红，建议选择温和无刺激的护肤品。", "肌肤较敏感，建议暂停功效型产品，必要时咨询医生。"},
            {"毛孔细致。", "毛孔略显粗大，建议定期清洁毛孔。", "毛孔粗大明显，建议深层清洁并使用收敛产品。"},
            {"肤色均匀透亮。", "肤色略暗，建议做好防晒并使用提亮产品。", "肤色暗沉，建议坚持防晒并使用美白淡斑产品。"},
            {"肌肤弹性良好。", "弹性一般，建议使用紧致类产品并保证睡眠。", "弹性较差，建议使用抗衰紧致产品，加强按摩。"}};

    /** Catalogue: {target, Name, Info, TypeName}; target is a dimension, -2 for dry skin, 0 for daily care. */
    static final String[][] PRODUCTS = {
            {"1", "玻尿酸保湿精华", "：深层补水，长效锁水", "补水保湿"},
            {"1", "水润修护面膜", "：一周两到三次，快速补水", "补水保湿"},
            {"2", "清爽控油洁面乳", "：温和去除多余油脂", "控油清洁"},
            {"2", "平衡控油爽肤水", "：调节水油平衡", "控油清洁"},
            {"-2", "滋润修护乳", "：补充油脂，修护屏障", "滋润养护"},
            {"3", "舒缓修护霜", "：无香精配方，舒缓泛红", "舒缓修护"},
            {"4", "毛孔细致精华", "：收敛毛孔，细腻肤质", "细致毛孔"},
            {"5", "亮肤精华液", "：提亮肤色，改善暗沉", "美白提亮"},
            {"5", "美白淡斑面膜", "：淡化色斑，均匀肤色", "美白提亮"},
            {"6", "紧致弹力面霜", "：提升弹性，淡化细纹", "紧致抗衰"},
            {"0", "氨基酸洁面", "：温和清洁，适合日常", "日常护理"},
            {"0", "清透防晒乳", "：日常防晒，预防光老化", "日常护理"}};

    /** One overall or per-area result; field names as the app's DistinguishResultList. */
    static final class Level {
        int Id, Level, Dimension;
        String LevelDesc, DimensionDesc, Remark, LevelAbout;
    }

    /**
     * Scores 0..1 of the six dimensions for one RGB + PL pair (1 = worst; for 油分 0 = dry, 1 = oily).
     * PL light removes the surface shine, so highlights in RGB but not in PL measure oil (a rough,
     * flaky surface counts as dry); PL shows redness and pigment below the surface (redness counts
     * above the skin's own tone, about 0.15).
     */
    static double[] scores(byte[] rgb, byte[] pl) {
        double[] a = stats(rgb), b = stats(pl);
        return new double[]{
                clamp(b[4] * 10 + (0.6 - a[0]) * 0.6),
                clamp(0.55 + (a[3] - b[3]) * 5 - a[4] * 4),
                clamp((b[2] - 0.15) * 4),
                clamp(a[4] * 12),
                clamp(1.2 - b[0] * 1.4),
                clamp(b[1] * 3)};
    }

    static double[] mean(List<double[]> all) {
        double[] m = new double[6];
        for (double[] s : all)
            for (int i = 0; i < 6; i++) m[i] += s[i] / all.size();
        return m;
    }

    static Level[] levels(double[] scores) {
        Level[] r = new Level[6];
        for (int i = 0; i < 6; i++) {
            Level l = new Level();
            l.Id = i + 1;
            l.Dimension = i + 1;
            l.Level = Math.min(4, (int) (scores[i] * 5));
            l.DimensionDesc = DIMENSIONS[i];
            l.LevelAbout = WORDS[i][l.Level];
            l.LevelDesc = l.LevelAbout;
            l.Remark = i == 1 ? REMARKS[1][l.Level == 2 ? 0 : l.Level < 2 ? 1 : 2] : REMARKS[i][badness(l) < 2 ? 0 : badness(l) < 4 ? 1 : 2];
            r[i] = l;
        }
        return r;
    }

    /** 0 (fine) .. 4 (worst); 油分 counts the distance from balanced. */
    static int badness(Level l) {
        return l.Dimension == 2 ? Math.abs(l.Level - 2) * 2 : l.Level;
    }

    /** The overall text: a score out of 100 and the problems found. */
    static String detection(Level[] levels) {
        int sum = 0;
        StringBuilder problems = new StringBuilder();
        for (Level l : levels) {
            sum += badness(l);
            if (badness(l) >= 2) problems.append(problems.length() > 0 ? "、" : "").append(l.DimensionDesc).append(l.LevelAbout);
        }
        int score = 100 - sum * 100 / 24;
        return "肌肤综合得分 " + score + " 分。" + (problems.length() > 0 ? "需要关注：" + problems + "。" : "肌肤状态良好，请继续保持。");
    }

    /**
     * Product indexes for the weakest dimensions (at most three, worst first), same TypeName kept
     * together. Empty for sensitive skin (the app shows its sensitive-skin layout then); daily care
     * when nothing needs attention.
     */
    static List<Integer> recommend(Level[] levels) {
        List<Integer> r = new ArrayList<>();
        if (levels[2].Level >= 3) return r;
        List<Level> weak = new ArrayList<>();
        for (Level l : levels) if (badness(l) >= 2) weak.add(l);
        weak.sort((x, y) -> badness(y) != badness(x) ? badness(y) - badness(x) : x.Dimension - y.Dimension);
        for (Level l : weak.subList(0, Math.min(3, weak.size()))) {
            int target = l.Dimension == 2 && l.Level < 2 ? -2 : l.Dimension;
            for (int i = 0; i < PRODUCTS.length; i++) if (Integer.parseInt(PRODUCTS[i][0]) == target) r.add(i);
        }
        if (r.isEmpty())
            for (int i = 0; i < PRODUCTS.length; i++) if (PRODUCTS[i][0].equals("0")) r.add(i);
        return r;
    }

    /** A small PNG for product i: a bottle drawn in a colour of its own. */
    static byte[] productPng(int i) {
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 120);
        g.setColor(Color.getHSBColor(i / (float) PRODUCTS.length, 0.5f, 0.9f));
        g.fillRoundRect(35, 30, 50, 80, 16, 16);
        g.fillRect(50, 12, 20, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * {mean luminance, luminance spread, redness, highlight share, texture}, each about 0..1. The
     * highlight share counts pixels well above the mean (shine). An image is decoded; other bytes
     * are read as RGB triplets on a square.
     */
    static double[] stats(byte[] bytes) {
        BufferedImage img = null;
        try {
            img = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException ignored) {
        }
        int n = Math.max(1, bytes.length / 3);
        int w = img != null ? img.getWidth() : (int) Math.ceil(Math.sqrt(n));
        int h = img != null ? img.getHeight() : (n + w - 1) / w;
        int step = Math.max(1, Math.max(w, h) / 160);
        double sum = 0, sq = 0, red = 0, tex = 0;
        int count = 0;
        int[] histogram = new int[64];
        for (int y = 0; y < h; y += step) {
            double prev = -1;
            for (int x = 0; x < w; x += step) {
                int c = img != null ? img.getRGB(x, y) : pixel(bytes, y * w + x);
                int r = (c >> 16) & 255, gr = (c >> 8) & 255, bl = c & 255;
                double lum = (0.299 * r + 0.587 * gr + 0.114 * bl) / 255;
                sum += lum;
                sq += lum * lum;
                red += Math.max(0, r - (gr + bl) / 2.0) / 255;
                histogram[(int) (lum * 63.99)]++;
                if (prev >= 0) tex += Math.abs(lum - prev);
                prev = lum;
                count++;
            }
        }
        double mean = sum / count, high = 0;
        for (int i = (int) (Math.min(0.95, mean + 0.2) * 64); i < 64; i++) high += histogram[i];
        return new double[]{mean, Math.sqrt(Math.max(0, sq / count - mean * mean)), red / count, high / count, tex / count};
    }

    private static int pixel(byte[] b, int i) {
        if (b.length == 0) return 0;
        int k = (i * 3) % b.length;
        return (b[k] & 255) << 16 | (b[(k + 1) % b.length] & 255) << 8 | (b[(k + 2) % b.length] & 255);
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(0.999, v));
    }
}
