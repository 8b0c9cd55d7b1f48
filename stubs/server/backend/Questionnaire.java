/*
 * Stand-in for the app's backend and questionnaire service, for tests and the start example:
 * the loan evaluation behind /api/v1/question.ashx. It holds a small question table per loan type
 * (1 个人, 2 企业, 3 房产, 4 汽车), one answer sheet per evaluation token, and a product table that
 * the finished answers are matched against. Replies are QuestionModel JSON; "" means malformed.
 * Not thread-safe on its own: BackendServer calls it under its lock.
 */
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Questionnaire {

    record Choice(int cid, String text, int weight) {}

    /** A question without choices is the typed amount question (QType 1). */
    record Question(int qid, String text, Choice... choices) {
        boolean typed() { return choices.length == 0; }
    }

    record Product(int id, String name, String bank, String category, Set<Integer> types,
                   double minAmount, double maxAmount, int minScore, double rate, int months) {}

    private static final String AMOUNT = "您的期望贷款金额(万元)";

    /** Index = loan type. Choice weights add up to at most 100 per type. */
    static final Question[][] TABLES = {
        {},
        { // 1 个人
            new Question(101, AMOUNT),
            new Question(102, "您的职业身份是？", new Choice(1, "公务员/事业单位员工", 40),
                    new Choice(2, "企业正式员工", 30), new Choice(3, "个体工商户", 20), new Choice(4, "无固定职业", 0)),
            new Question(103, "您的税后月收入是？", new Choice(1, "2万元以上", 30),
                    new Choice(2, "1万-2万元", 20), new Choice(3, "5千-1万元", 10), new Choice(4, "5千元以下", 0)),
            new Question(104, "您近两年的信用记录？", new Choice(1, "无逾期", 30),
                    new Choice(2, "偶有逾期(累计3次以内)", 10), new Choice(3, "有连续逾期", 0)),
        },
        { // 2 企业
            new Question(201, AMOUNT),
            new Question(202, "企业成立多少年？", new Choice(1, "5年以上", 40),
                    new Choice(2, "2-5年", 25), new Choice(3, "2年以内", 10), new Choice(4, "尚未注册", 0)),
            new Question(203, "企业年营业额是？", new Choice(1, "5000万元以上", 40),
                    new Choice(2, "1000万-5000万元", 30), new Choice(3, "100万-1000万元", 15), new Choice(4, "100万元以下", 0)),
            new Question(204, "企业是否有房产或设备可抵押？", new Choice(1, "有", 20), new Choice(2, "没有", 0)),
        },
        { // 3 房产
            new Question(301, AMOUNT),
            new Question(302, "抵押房产的类型是？", new Choice(1, "商品住宅", 40),
                    new Choice(2, "商铺/写字楼", 30), new Choice(3, "自建房/小产权房", 0)),
            new Question(303, "房产是否还有按揭未还清？", new Choice(1, "已全款或已结清", 40), new Choice(2, "按揭中", 20)),
            new Question(304, "房产所在城市是？", new Choice(1, "一线城市", 20),
                    new Choice(2, "二线城市", 15), new Choice(3, "其他城市", 5)),
        },
        { // 4 汽车
            new Question(401, AMOUNT),
            new Question(402, "您的车辆情况是？", new Choice(1, "计划购买新车", 40),
                    new Choice(2, "名下有全款车辆", 40), new Choice(3, "名下有按揭车辆", 20), new Choice(4, "暂无车辆", 0)),
            new Question(403, "您的税后月收入是？", new Choice(1, "1万元以上", 40),
                    new Choice(2, "5千-1万元", 25), new Choice(3, "5千元以下", 10)),
            new Question(404, "您近两年的信用记录？", new Choice(1, "无逾期", 20), new Choice(2, "有逾期", 0)),
        },
    };

    /** 万元 of quota each score point supports, per loan type. */
    private static final double[] QUOTA_PER_POINT = {0, 0.5, 10, 10, 1};

    static final Product[] PRODUCTS = {
        new Product(1, "工薪精英贷", "招商银行", "银行", Set.of(1), 1, 50, 60, 6.5, 36),
        new Product(2, "信用快贷", "平安普惠", "小贷", Set.of(1), 0.5, 20, 30, 12.0, 24),
        new Product(3, "随心借", "陆金所", "P2P", Set.of(1, 2), 0.5, 30, 20, 15.6, 12),
        new Product(4, "企业经营贷", "建设银行", "银行", Set.of(2), 50, 1000, 60, 5.8, 60),
        new Product(5, "小微快贷", "民生银行", "银行", Set.of(2), 10, 300, 35, 7.2, 36),
        new Product(6, "房产抵押贷", "工商银行", "银行", Set.of(3), 20, 1000, 60, 5.4, 120),
        new Product(7, "房屋二押贷", "中安信业", "小贷", Set.of(3), 10, 300, 30, 11.0, 36),
        new Product(8, "新车分期贷", "中国银行", "银行", Set.of(4), 3, 100, 60, 6.0, 36),
        new Product(9, "车主信用贷", "易鑫金融", "小贷", Set.of(4), 1, 50, 30, 10.5, 24),
    };

    private static final class Sheet {
        final int type;
        final Map<Integer, Object> answers = new LinkedHashMap<>(); // QID -> CID (Integer) or text
        Sheet(int type) { this.type = type; }
    }

    private final Set<String> issued = new HashSet<>();
    private final Map<String, Sheet> sheets = new HashMap<>();

    void issue(String token) { issued.add(token); }

    /** act=new: (re)starts the token's sheet and returns the type's first question. */
    String start(String token, int type) throws JSONException {
        if (token == null || !issued.contains(token) || type < 1 || type >= TABLES.length) return "";
        Sheet sheet = new Sheet(type);
        sheets.put(token, sheet);
        return question(sheet, 0, "").toString();
    }

    /** act=submit: stores the AnswerModel's answer and returns the next question or the result. */
    String submit(JSONObject answer) throws JSONException {
        Sheet sheet = sheets.get(answer.optString("Token"));
        if (sheet == null) return "";
        Question[] table = TABLES[sheet.type];
        int index = indexOf(table, answer.optInt("QID", -1));
        if (index < 0) return "";
        Question q = table[index];
        if (q.typed()) {
            String text = answer.optString("TextField", "").trim();
            if (positive(text) <= 0) return question(sheet, index, "请输入大于0的金额(万元)").toString();
            sheet.answers.put(q.qid(), text);
        } else {
            int cid = answer.optInt("CID", -1);
            if (choice(q, cid) == null) return "";
            sheet.answers.put(q.qid(), cid);
        }
        if (index + 1 < table.length) return question(sheet, index + 1, "").toString();
        for (int i = 0; i < table.length; i++) {   // reached the end with a gap: ask the gap first
            if (!sheet.answers.containsKey(table[i].qid())) return question(sheet, i, "").toString();
        }
        return result(sheet).toString();
    }

    /** The sheet's answers as {"QID": CID or text}, or null when the token never started one. */
    JSONObject answers(String token) throws JSONException {
        Sheet sheet = sheets.get(token);
        if (sheet == null) return null;
        JSONObject out = new JSONObject();
        for (Map.Entry<Integer, Object> e : sheet.answers.entrySet()) out.put(String.valueOf(e.getKey()), e.getValue());
        return out;
    }

    // ---- scoring ----

    private static int indexOf(Question[] table, int qid) {
        for (int i = 0; i < table.length; i++) if (table[i].qid() == qid) return i;
        return -1;
    }

    private static Choice choice(Question q, int cid) {
        for (Choice c : q.choices()) if (c.cid() == cid) return c;
        return null;
    }

    /** The typed text as a positive finite number, or -1. */
    private static double positive(String text) {
        try {
            double v = Double.parseDouble(text);
            return Double.isFinite(v) && v > 0 ? v : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static double amount(Sheet s) {
        for (Question q : TABLES[s.type]) {
            if (q.typed() && s.answers.get(q.qid()) instanceof String text) return positive(text);
        }
        return 0;
    }

    private static int score(Sheet s) {
        int score = 0;
        for (Question q : TABLES[s.type]) {
            if (!q.typed() && s.answers.get(q.qid()) instanceof Integer cid) score += choice(q, cid).weight();
        }
        return score;
    }

    private static int maxScore(int type) {
        int max = 0;
        for (Question q : TABLES[type]) {
            int best = 0;
            for (Choice c : q.choices()) best = Math.max(best, c.weight());
            max += best;
        }
        return max;
    }

    /** Fields every reply shares; ExpectQuota and CurrentQuota reflect the answers so far. */
    private static JSONObject base(Sheet s, int showType, String message) throws JSONException {
        int score = score(s);
        return new JSONObject()
                .put("ShowType", showType)
                .put("RankPos", score * 100 / maxScore(s.type))
                .put("ExpectQuota", (int) Math.ceil(Math.max(0, amount(s))))
                .put("CurrentQuota", (int) Math.round(score * QUOTA_PER_POINT[s.type]))
                .put("Message", message)
                .put("Choices", new JSONArray())
                .put("Solutions", new JSONArray());
    }

    private static JSONObject question(Sheet s, int index, String message) throws JSONException {
        Question q = TABLES[s.type][index];
        JSONArray choices = new JSONArray();
        for (Choice c : q.choices()) choices.put(new JSONObject().put("CID", c.cid()).put("Choice", c.text()));
        return base(s, 0, message).put("QNO", index + 1).put("QID", q.qid()).put("QType", q.typed() ? 1 : 0)
                .put("Question", q.text()).put("Choices", choices);
    }

    /** ShowType 1 with the fitting products grouped into bank / other solutions, else ShowType 2. */
    private static JSONObject result(Sheet s) throws JSONException {
        double amount = amount(s);
        int score = score(s);
        List<Product> bank = new ArrayList<>(), other = new ArrayList<>();
        double largest = 0;
        for (Product p : PRODUCTS) {
            if (!p.types().contains(s.type)) continue;
            largest = Math.max(largest, p.maxAmount());
            if (amount >= p.minAmount() && amount <= p.maxAmount() && score >= p.minScore()) {
                (p.category().equals("银行") ? bank : other).add(p);
            }
        }
        if (bank.isEmpty() && other.isEmpty()) {
            String why = amount > largest
                    ? String.format(Locale.ROOT, "您的期望金额超出了可匹配产品的最高额度(%.0f万元)", largest)
                    : "根据您的情况，暂时没有匹配的贷款产品";
            return base(s, 2, why).put("QNO", 0).put("QID", 0).put("QType", 0).put("Question", "");
        }
        JSONArray solutions = new JSONArray();
        if (!bank.isEmpty()) solutions.put(solution(solutions.length() + 1, "银行低息方案", amount, bank));
        if (!other.isEmpty()) solutions.put(solution(solutions.length() + 1, "快速放款方案", amount, other));
        return base(s, 1, "为您匹配到" + solutions.length() + "个贷款方案").put("QNO", 0).put("QID", 0)
                .put("QType", 0).put("Question", "").put("Solutions", solutions);
    }

    private static JSONObject solution(int id, String name, double amount, List<Product> products)
            throws JSONException {
        JSONArray list = new JSONArray();
        double rate = Double.MAX_VALUE;
        for (Product p : products) {
            rate = Math.min(rate, p.rate());
            list.put(new JSONObject().put("ProductId", p.id()).put("Name", p.name()).put("Bank", p.bank())
                    .put("Category", p.category()).put("Amount", amount).put("Rate", p.rate())
                    .put("DisplayRate", String.format(Locale.ROOT, "年化%.1f%%", p.rate()))
                    .put("PayDuration", p.months() + "个月"));
        }
        return new JSONObject().put("SolutionId", id).put("Name", name).put("Amount", amount)
                .put("Rate", rate).put("Products", list);
    }
}
