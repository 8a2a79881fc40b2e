/*
 * Holds fixed Chinese display strings and colour values as public static arrays read by index.
 * Several tables line up index by index with another, as noted below, so moving an entry shifts
 * what the matching index refers to.
 */
package unnamed;

public class GameText {
    /**
     * The first five arrays are not final and can be reassigned; the rest are final.
     */
    public static String[] mapNames = {"长安中心", "长安西区", "将军府", "长安南区", "皇家猎场", "官道驿站", "金山寺", "五指山", "万竹林", "落伽山", "蟠桃园", "瑶池", "长安东区", "长安城东", "东海外滩", "龙宫", "皇宫", "金光洞", "方诸山", "莲花池", "流沙河", "三星洞", "轮回司", "高老庄", "锁云峰", "寒玉深渊", "盘丝洞", "万人坑", "白骨洞", "地府", "江州", "花果山", "魔王寨", "练兵场", "洛阳城", "血枫林", "古战场", "女儿湖", "女儿国", "麒麟洞", "冤魂岭", "黑水沼泽", "蚩尤谷", "载天山", "冰原", "雪森林", "东海渔村"};
    /**
     * Indices 29 to 33 hold the five elements metal, wood, water, fire and earth; index 34 is a
     * per-hour suffix.
     */
    public static String[] attrLabels = {"*9名称：*0", "*9等级：*0", "*9经验：*0", "*9性别：*0", "*9种族：*0", "*9寿命：*0", "*9性格：*0", "力量：", "防御：", "体力：", "智力：", "敏捷：", "*9风攻：*0", "*9雷攻：*0", "*9水攻：*0", "*9火攻：*0", "*9土攻：*0", "*9风抗：*0", "*9雷抗：*0", "*9水抗：*0", "*9火抗：*0", "*9土抗：*0", "*9耐力资质：*0", "*9敏捷资质：*0", "*9成长率：*0", "*9悟性：*0", "*9根骨：*0", "*9体力：*0", "*9活力：*0", "金", "木", "水", "火", "土", "/小时", "*9饱食度：*0"};
    public static String[] combatLabels = {"攻击：", "法攻：", "防御：", "法防：", "命中：", "躲闪：", "速度：", "气血：", "魔法：", "生命", "魔法", "怒气:", "消耗"};
    public static String[] resistLabels = {"*9攻击资质：", "*9法攻资质：", "*9防御资质：", "*9法防资质：", "*9命中资质：", "*9躲闪资质：", "*9速度资质：", "*9生命资质：", "*9法力资质："};
    public static String[] gradeNames = {"普通", "法器", "灵器", "仙器", "神器"};
    public static final String[] colorNames = {"0[纯白]", "1[黑色]", "2[深红]", "3[草绿]", "4[天蓝]", "5[橙色]", "6[黄色]", "7[紫色]", "8[深蓝]", "9[淡黄]"};
    public static final String[] chatPrefixes = {"[系]", "[世]", "[私]", "[公]", "[帮]", "[队]", "[友]", " [交]"};
    public static final String[] levelNames = {"0级", "10级", "20级", "30级", "40级", "50级", "60级", "70级", "80级", "90级", "100级"};
    public static final int[] colorValues = {16777215, 6776679, 16711680, 65280, 65532, 16740616, 16776960, 16711872, 15615, 16645810, 11053224};
    /**
     * Each value also appears in colorValues, at its indices 10, 3, 6, 2 and 1 in turn.
     */
    public static final int[] colorValuesAlt = {11053224, 65280, 16776960, 16711680, 6776679};
    public static final String[] separators = {"//", "/", "/", "/", "/", "/"};
    /**
     * Index 0 is the general weapon label and 25 means other; weaponKinds[i] matches equipTypes[i
     * + 1] for all 13 weapon kinds, except that entry 6 here reads 扇子 where weaponKinds has 扇.
     */
    public static final String[] equipTypes = {"武器", "长枪", "灯", "长斧", "双刀", "双锤", "扇子", "剑", "法杖", "笔", "拂尘", "锁链", "双环", "飘带", "头盔", "肩甲", "铠甲", "腰带", "裤子", "项链", "披风", "手镯", "鞋子", "戒指", "外套", "其他"};
    public static final String[] weaponKinds = {"长枪", "灯", "长斧", "双刀", "双锤", "扇", "剑", "法杖", "笔", "拂尘", "锁链", "双环", "飘带"};
    public static final String[] cultivationRealms = {"化气", "筑基", "金丹", "元婴", "大乘", "地仙", "玉仙", "太乙灵仙", "太清玄仙", "大罗金仙"};
    public static final String[] attrDescriptions = {"力量影响物理攻击力及少许魔法攻击力", "体质影响气血上限", "灵力影响魔法攻击力及魔法防御力", "耐力影响物理防御力", "敏捷影响速度及少许物理防御力和物理攻击力"};
    /**
     * Twelve labels: 0 to 100 in tens, then 所有 (all) at index 11. rangeLabelsDecile gives the same
     * ten bands as ranges, with 所有 at index 10.
     */
    public static final String[] rangeLabels = {"0", "10", "20", "30", "40", "50", "60", "70", "80", "90", "100", "所有"};
    public static final String[] rangeLabelsDecile = {"0~10", "10~20", "20~30", "30~40", "40~50", "50~60", "60~70", "70~80", "80~90", "90~100", "所有"};
    public static final String[] gradeFilters = {"普通", "法器", "灵器", "仙器", "神器", "所有"};
    public static final String[] starLevels = {"*0", "*3", "*8", "*7", "*5"};
    public static final String[] attrNames = {"物理攻击力", "物理防御力", "魔法攻击力", "魔法防御力", "气血值", "魔法值", "物理类攻击及技能攻击命中率", "魔法攻击命中率", "物理攻击闪避率", "魔法攻击闪避率", "物理攻击爆击率", "魔法攻击爆击率", "物理攻击防御率", "魔法攻击防御率"};
    public static final String[] attrGroups = {"力量", "体质", "敏捷", "灵力", "耐力"};
    public static final String[] growthNames = {"体资质", "攻资质", "防资质", "法资质", "敏资质", "成长率"};
    /**
     * Index 0 holds no race, so 1 to 3 are human, immortal and demon; raceDescriptions starts at
     * 0, so its entry i describes racePrefixes[i + 1].
     */
    public static final String[] racePrefixes = {"", "人", "仙", "妖"};
    public static final String[] raceDescriptions = {"人族英勇擅战，各项属性均衡发展，有战场指挥官的作用。", "仙族拥有极高的灵力亲和度，擅长于各种魔法技能。", "妖族具有旺盛的生命力，优异的体质成长使其无惧敌人的进攻。"};
    public static final String[] mapNamesExtra = {"无", "将军府", "女儿国", "三星洞", "夸父族", "瑶池", "金光洞", "幽冥地府", "蚩尤谷", "白骨洞"};
    public static final String[] colorNamesExtra = {"海蓝"};
    /**
     * Indices 0 to 9 are the digit keys, 10 and 11 the * and # keys, 12 the right soft key, and 13
     * to 15 the text NULL.
     */
    public static final String[] keyLabels = {"0键", "1键", "2键", "3键", "4键", "5键", "6键", "7键", "8键", "9键", "*键", "#键", "右软", "NULL", "NULL", "NULL"};
    public static final String[] petLabels = {"宠物名称：", "总分：", "评分：", "详细", "悟性", "成长率", "初始属性", "初始魔法", "初始法力", "初始攻击", "初始防御", "初始法攻", "初始法防", "初始命中", "初始躲闪", "初始速度", "属性资质", "攻击资质", "防御资质", "法攻资质", "法防资质", "耐力资质", "敏捷资质", "名称", "属性值", "", "目前属性值", "等级：", "%", "魅力", "聪明", "灵巧", "力量", "耐力", "宠物名称", "剩余战斗场数", "终止孵化"};
    /**
     * Nine full titles, then a short form at index i + 9 for title i, so 帮主 at 0 pairs with *主 at
     * 9; the spouse titles at 1 and 3 have blank short forms at 10 and 12.
     */
    public static final String[] guildTitles = {"帮主", "帮主夫人", "副帮主", "副帮主夫人", "护法", "堂主", "帮派精英", "帮众", "见习帮众", "*主", "", "*副", "", "*护", "*堂", "*精", "*众", "*习"};
    public static final String[] guildLabels = {"帮派名称：", "创始人：", "现任帮主：", "成员人数：", "帮派资金：", "帮派编号：", "*9帮派安定度：*0", "*9帮派人气度：*0", "*9帮派繁荣度：*0", "*9敌对帮派名称：*0", "*9同盟帮派名称：*0", "*9掌握区域：*0", "*9帮派编号：*0", "*9敌对帮派编号：*0", "*9入帮时间：*0", "*9帮派职务：*0", "*9帮派成就：*0", "*9帮派贡献：*0", "*9离线/在线：*0", "招收成员", "成员管理", "申  请  人", "帮派解散", "帮派宗旨", "帮派告示", "帮派大事", "帮派捐献", "成员一览", "工资查看", "脱离帮派", "禅让", "帮派管理", "帮派公告", "帮派关系", "设置同盟", "设置敌对", "解除同盟", "解除敌对"};
    public static final String[] teamInviteMessages = {"您已开启了队伍的自动邀请功能", "您已关闭了队伍的自动邀请功能"};
    public static final String[] teamRejectMessages = {"您已开启了队伍的拒组功能", "您已关闭了队伍的拒组功能"};
    public static final String[] formationNames = {"普通阵法", "鱼鳞阵", "鹤翼阵", "箭矢阵", "掩月阵", "方圆阵", "雁行阵", "长蛇阵", "武侯八卦阵"};
}
