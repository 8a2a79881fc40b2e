/*
 * StandInServer: a stand-in for the game's server, for local runs and tests of the client.
 * It is NOT the real server and is not part of the client: a plain Java SE program that answers
 * the client's protocol on 127.0.0.1 only, keeping accounts, roles and the player's position in
 * memory (lost when it stops). Billing (recharge, point cards) always answers unpaid.
 *
 * Start (Java 17 single-file launch, no build step), from the project root:
 *     java stubs/StandInServer.java [port] [--key HEX] [--config FILE] [--level N]
 * (--level N: the level of each new role, 1 without it.)
 * One port (default 5920) serves both client transports (the client's JAD attribute
 * Server-Address: 127.0.0.1:5920 points both there); the first bytes tell which one it is:
 *   - HTTP batches (channel mode 1, NetworkThread): POST to http://127.0.0.1:PORT (any path). Body
 *     u16 len | i32 A | i32 B | u8 n | n x (u16 len incl. itself | message); the reply has the
 *     same shape and carries this server's non-zero session ints A and B. No XOR.
 *   - socket (channel modes 0, 2, SocketClient): socket://127.0.0.1:PORT. The client first writes
 *     'B','1' unframed, then frames u16 len (incl. itself) | message in both directions, each
 *     message XOR-ed as StringUtil.encode does it (key index starts at message length % key length).
 * A message is u16 command id, then tagged values: 2 byte, 3 short, 4 int, 6 UTF-8 string (u16
 * byte length). The XOR key is the client's Config.xorKey, taken from --key (hex), else from
 * --config FILE (the Config.java source), else from class unnamed.Config on the class path, else
 * from src/main/java/unnamed/Config.java under the working directory. Without a key the socket
 * transport is refused and HTTP still works.
 *
 * Messages it sends, as PacketHandler reads them (B byte, H short, I int, S string; value 0 is
 * the first value after the id; a reply reuses its request's id):
 *   1001 server list (window 10, ServerListScreen.handleMessage), pushed when a session starts:
 *        {B 0, B 0, B n, n x {S name, S host "127.0.0.1:PORT", B status 0-3, B line, B lines}}
 *   2101 / 2023 text (NetworkManager.handleServerCode; 2101 ACCOK, PASSWDOK, NEW_ROLE or an
 *        error, which logs out; 2023 notice): {I senderId, S text, S "SYSTEM", S extra, I type, I value}
 *   properties P = {B k, k x {B key, value}}: 1 I id, 2 I, 3 S name, 6 I appearance, 7 I equipment,
 *        11 I level, 12 I sect, 15 I, 39 I race (1-based), 31/32 I experience, 40/41/61 I life,
 *        42/43 I mana
 *   role R = {B slot, H appearance, I equipment, P}; role list L = {B 0, B n, n x R}
 *   1051 L (count at value 1)      1080 {H 2, L} created      1080 {H 1, I roleId} deleted
 *   1080 {H 0, I stageFlags, I stageId, I level, S stageName, H col, H row, H appearance,
 *        I equipment, P, PL} entered (GameMap.setStage, then the player)
 *   1100 {B 0|10|11|12, I points, 7 x {I card value, B count}} (window 406, PointCardPanel,
 *        which the answer opens) to a recharge (sub 0) or a card list or claim; a recharge is
 *        followed by 2023 text "unpaid", a claim that finds no paid card too.
 *   1005 moves are stored and passed on to the other clients on the stage; a move onto an exit
 *        tile (EXITS) teleports.
 * Other players and stages (section "world"): stages 10000 (map 1) and 10001 (map 2), the node
 * ids of the client's world map (MapScene).
 *   1002 {B 0, I id, H col, H row, I 100000, H appearance, I equipment, P} another player on the
 *        stage, sent to each client when the other enters it; 1003 {B 0, I id} when it leaves
 *        (teleport, login again, socket closed)
 *   places PL = {B n, n x {I npc id, S name, B type, H col, H row, I stage, B 0, I kind}} (the
 *        places list 45), after the properties of 1080 sub 0 and in 1004
 *   1004 {I stageFlags, I stageId, I level, S stageName, H col, H row, PL} teleport: on an exit
 *        tile, for 1145 {B 0, I stage, col, row} (go to a place) and for 1009 {H 153, I item,
 *        I node} (world map, flying card); an unknown place answers 2023 text.
 * Pets, horses and the pet battle (sections "pets and horses", "pet battle"):
 *   1130 {B sub, B n, n x pet properties} the role's pets, after entering (sub 0) and as the
 *        answer to each pet request (1 release, 10 fight or wait, 15 rename, 48 follow) and to
 *        1009 {H 109, I item, I pet} (feeding it a piece of equipment, after the bag 1009 sub 109)
 *   pet fusion (window 105, section "pet fusion"): the pet keeper's options 宠物幻化 / 宠物打造 open it
 *        with 1050 {B 0, H 105, B 0|1}; 1134 {B 1, I pet} (a pet put in) is answered by a text;
 *        1130 {B 18, I main, I assist} fuses, {B 16, I main, I book} trains with a skill book:
 *        the pets (1130 under the sub), the bag after a book, and a text
 *   1127 {B 9, full pet properties} / {B 18, I pet, 6 x I growth caps} / {B 19, B 0} pet info
 *        (sub 9 and 16 {I owner, I pet}, 查看, of any pet kept here: {B 9|16, full properties})
 *   1103 {B 30, B n, n x {I skill, I level}} / {B 31, I skill, S name, B, B, I, I, I, S} pet skills
 *   1131 {B 1, B n, n x 16 horse fields} list, {B 6, I horse, I k, k x (I field, value)} changed
 *        fields (ride, dismount, rename, points), {B 7, I horse} released
 *   1040 {B 1, B n, n x battle unit} to both players when one attacks the other (1158 sub 5),
 *        or to the player who meets a wild pet (kind 4) in the south of 长安西区 (rows 9-11, every
 *        third tile walked there); again instead of {B 2} after a round that summoned or recalled
 *        a pet; {B 2} next round and {B 3, B won} end, each after the client's 1040 sub 2 (round
 *        played); 1041 {B n, n x action} a round, to both, once every living unit has its 1041
 *        command (attack, defend, skill 99, item 4, catch 3, summon 7, recall 8, flee 6), then
 *        the bag and pets to who used an item or caught a pet, the pets and 1103 sub 1 to who
 *        summoned or recalled one
 *   The player's own properties (1080 entered, 1090) add to P: 0 flags, 33-37 stats, 38 free
 *        points, 44-51 derived values, 53 silver cap, 56 silver, 57 stored, 58 beans, 62 reserve,
 *        69 storage rows (playerProperties)
 *   1090 {B 0, P} the player's properties: the answer to 1090 {B 0} and sent again when they
 *        change (1128 {I player, H 1, H x 5} spends free points on the stats; {I pet, H 2, H x 5}
 *        the pet's, answered by 1127 sub 9)
 *   1523 {B sub, B n, n x {B key, I menu entry}, B m, m x {B key, I skill}} the shortcut keys:
 *        after entering the game (sub 0) and as the answer to 1523 sub 2/3 (bind), 4/5 (clear)
 *   1103 {B 1, B n, n x {I skill, S name, I icon, I mp, I hp, I sp, S text}, B m, m x ...} the
 *        player's battle skills and its fighting pet's, after entering (before the 1523 keys);
 *        answers to 1103 (page 204): 3 skill tree {B n, n x {I id, I parent, I icon, B gender}},
 *        4 {I id} -> {I id, S name, B level, B top, I mp, I hp, I sp, S text}, 5 crafts {B n,
 *        n x {I id, I icon}}, 6 {I id} -> {I id, S name, B level, B top, I proficiency, S text}
 *   1002 {B 1, I npcId, I definition, P} an NPC of the stage, sent on entering it (game or teleport); its P:
 *        0 I id, 1 I col, 2 I row, 3 I definition, 4 I category 151 (talks through 1161), 5 S name
 *   2032 dialog rows (window 6, MemberListPanel.handleMessage), the answer to 1161 {B 1, I npcId}
 *        (or {B 0, I npcId, H col, H row, H 0}) and to the player's choice 2032 {H 0, H 0, I 0,
 *        H 0, B entry, B 101, S typed text}: {B n, n x {H 0, H 0, I npcId, H maxLen, B entry,
 *        B kind, S text, B icon}}, kind 1 text, 2 option, 3 input (its entry sends the typed
 *        text), 100 last row (shows the window).
 *   bag: 1009 {H sub, B capacity of bags 50, 51, 52, B n, n x item property list}
 *        after 1080 sub 0 and as the answer to the item actions 1009 (3 drop, 4 use, 5 equip,
 *        6 unequip, 28 move, 56 sort, 141 out of the temporary bag); a refused action is a 2023
 *        text. 1032 {B 1, I id} (view an item) is answered by a 2023 text describing it; so
 *        are its other 查看: 3 another role's item, 9 a pet on sale, 10 a task's reward (view).
 *        Property 23 is the title the role wears. The windows the bag's 使用 opens (useIn): 1009
 *        {H 50, I code, I target} (101) a text, {H 51, ...} uses one (1090, the bag and a text with
 *        the uses of the day, properties 70/71), {H 152, I charm, I friend} (12) the bag and 1004 to the friend,
 *        {H 157, I piece, I tool} (302) the bag; 1050 {B 84, I book} (11) the pieces it may identify; 1009 {H 153}
 *        takes one of a card the role holds. 1009 {H 4, I item, I target} (useOn): fodder feeds a
 *        horse (1131 sub 6), pet food or the pet points reset a pet (1130 sub 9), the player's
 *        points reset gives the stat points back (1090); then the bag.
 *        1009 {H 65} (page 201's 扩充) adds 6 cells to bag 50 for silver (500, 1000, ..., up to 60
 *        cells): 1090, the bag and a text, or a text when the silver is short. 1009 {H 151|150,
 *        I recipe} learns or records a recipe (the item used up): the bag and a text.
 *   shop (window 7; section "shop"): 1033 {I npc, B 7, H page, H per page, B tab} is
 *        answered by a page of the shop's goods {B 7, I npc, B n, H page, H pages, B tab, B 0,
 *        n x {I icon, I code, S name, B 0, H level, H price, H stock, H most, H 0, H durability,
 *        H weight}}, also sent (page 1 of tab 1, four goods) for the shopkeeper's option 购买物品;
 *        npc 1000 is the system dial's mall. 1033 {I npc, B 1, I code, H count} buys, {I npc, B 2,
 *        I id, H 1} sells an item for half its price: each answered by 1090 and the bag 1009, or a
 *        2023 text (silver short, bag full).
 *   storage (window 4; section "storage"): a role's storage is its items of bag 201
 *        (slot the storage cell) and its stored silver (property 57). 1009 {H 10|11, I npc,
 *        I silver} stores or takes silver, {H 29, I code, I npc, H bag} stores an item of the bag,
 *        {H 30, I code, I npc, H 201} takes one out: answered by 1090 and the bag (with the
 *        storage rows) under the same sub, or a 2023 text; the storage keeper's option 存取物品
 *        is answered by the bag under sub 30.
 *   pet storage (window 48; section "pet storage"): 1130 {B 2, I npc, H page, B size}
 *        is answered by a page of the stored pets {B 2, H page, H pages, B n, n x {I id, S name,
 *        I level}}; 1130 {B 3, I pet, I npc} (store) by the role's pets 1130 {B 3, B n, ...};
 *        {B 4, I pet, I npc} (take back) by the role's pets {B 4, ...} and the page seen last;
 *        refusals are 2023 texts; {B 5, I pet} (查看) is answered by {B 5, its full properties}.
 *        The pet keeper's option 寄存宠物 is answered as a store (sub 3),
 *        领回宠物 by page 1 of the stored pets.
 *   item work: 1031 {B 6, I player, I craft, B level, I item, I 0} (repair, window
 *        302) fills the piece's durability for a silver a point (for the price of the service, paid
 *        to the owner, when the player is another's whose stall offers it); 1050 {B 20, I piece, I other}
 *        (window 103) merges the other piece into the first, a level up; 1050 {B 23, I piece}
 *        (window 402) destroys its gems, back to level 1; 1009 {H 142, I piece} (window 39)
 *        turns it into ore. Each is answered by the bag (1009) and a 2023 text, a refusal by the
 *        text. The craftsman 工匠 (10030, tile 14,11)'s options open 103, 402 and 39 with
 *        1050 {B 0, H window, B tag}; 103's tags 0-3 (强化, 镶嵌, 精炼, 加固): 1050 {B 6, I piece}
 *        (twice for the same piece: the stone put in), {B 8|7|9, I piece, I material} use up a
 *        material of the bag for a level or 10 more durability (equipWork). The crafts (make):
 *        1031 {B 7, I material, I scroll} is answered by {B 7, S product, I 体力, I 活力, I 熟练度},
 *        {B 6, I maker, I craft, B level, I material, I scroll} makes it (the bag, 1090 and a text),
 *        {B 6, .., I 0, I 0} of 30005 a repair hammer, {B 2, I 0, I 0, I sect, B 0} (回门派) 1004 to
 *        the sect's place. Identification (window 11, identify): 1050 {B 85|86, I craft} and
 *        {B 84, I book} list what it may identify or make, {B 10|11|12, I piece, ..} identify,
 *        {B 13, I craft, B level} makes a book. 1009 {H 81, I item, I receiver, I silver} (gift, window
 *        19) moves the item and the silver to another player in the game; both get their bag
 *        (sub 81), properties (1090) and a text.
 *   titles (window 83): the guide's option 称号 is answered by 1133 {B 1, I worn, B n, n x {I id,
 *        S name}}; 1133 {B 2, I id} by {B 2, I id, S text}; 1133 {B 3, I id | B 0} (wear, 0 none)
 *        by {B 3, I id} and 1090.
 *   1531 the guide (window 118): topics {B 0, S intro, B n, n x {I id, S name}}, a topic's
 *        entries {B 2, S title, B n, ...}, an entry {B 4, S title, S text, B 1, I stage, B col,
 *        B row} (stages and the players in the game, with where they are)
 *   2026 chat line {S text, S receiver, S sender, B channel}: 2001 (world) to every client in
 *        the game, 2002 (private) to the sender and the receiver, each {I senderId, S text,
 *        S senderName, S receiver, I 0, I 0}; team lines are 2003 to the team, guild and system
 *        lines get a 2023 text.
 *   mail (window 104): 1500 {B 4, H page, H pages, B n, n x {I id, B type, I colour, S sender,
 *        S title, I attachment, H count}} a page of the role's mail, the answer to 1500 {B 4,
 *        H page, H size}, to taking (B 2 {B row, I id}, B 3 {I id}, B 7 {I id, 0 all}: the
 *        attachment goes into the bag (1009) or the silver (1090), and the mail is gone), to
 *        deleting (B 8 {I id}) and to the post NPC's option 邮件; 1500 {B 6, I id} (查看 of a
 *        type 3 mail) is answered by its pet {B 6, full pet properties}, or a 2023 text.
 *   1056 player trade (window 20, TradeScreen) between two clients in the game: 1 {I target, B kind}
 *        asks the target, which gets {B 1, I asker, B kind, S name}; 2 accepts (both get {B 2,
 *        I partner, B kind}), 3 refuses; 6 {I silver} and 9 {6 x I item} (8 {I pet} in a pet
 *        trade) lock an offer, which the partner gets as {B 9, I silver, B n, n x item} (in a pet
 *        trade followed by the pet's properties, B 0 for none); 10
 *        confirms, and once both have the goods move and both get {B 11}, the bag and 1090 (and
 *        the pets, 1130, when a pet moved); 4 cancels for both ({B 4}, the bag).
 *   1091 the bean market (window 430, opened by the bean merchant's options 购买搜豆 / 出售搜豆 with
 *        {B 8|10, B pages, B page, B n, n x {I order, I bags, I silver a bag}}, the others' sell or
 *        buy orders): 8/10 {B page, B rows} a page; 5/6 {I order, B page, B rows} buy a sell order
 *        / sell beans to a buy order (100 beans a bag; the page again and 1090); 9/7 the player's
 *        own buy/sell orders {B 9|7, B n, n x {I order, I price in 10000s, I hours, I bags}};
 *        3/1 {I price in 10000s, I bags} place one ({B 3|1, order}, 1090; the fee 50000 and a
 *        buy order's silver or a sell order's beans are held); 4/2 {I order} take it down
 *        ({B 4|2, I order}, what it held comes back). Silver is spent before the stored silver
 *        (57), of which a new role has 500000.
 *   team (windows 82, 80, 81): 1023 {H sub, ...}: 0 {I self} create; 7 {I other} team up: a
 *        leader takes an applicant in, a player outside a team joins the leader who invited it
 *        or applies to the other's team, a leader (or a player outside a team, whose team it
 *        creates) invites the other; 8 {I id} leave (own id), refuse an applicant or decline an
 *        invitation; 9 {I self} leave (a leader hands the team on), 9 {} clear the applicants;
 *        11 {I self} disband; 12 {I id} kick; 13/14 {I self} refuse invitations or not; 15
 *        (auto join) applies to every team on the stage with room, 16 takes that back; 20 {I id} hand over the lead;
 *        23 {I id, I id} (换位) the leader swaps two members in the team's order; 50 {B page, B cap}
 *        the team list {H 50, B pages, B n, n x {I leader, S name, H level, B members}}. Each
 *        change goes to every member as {H 1, I leader, B n, n x {S name, I id, H col, H row,
 *        I sect, H level}} (I 0, B 0 to one who left), the applicants to the leader as {H 2,
 *        B n, n x {I id, S name, H level, I stage, I sect}}, an invitation as {H 3, I leader,
 *        S name, H level, B members}; what happened as a 2023 text.
 *   master and disciples (window 55): 1132 {H sub, I id}: 1 asks the player id to be a disciple,
 *        4 to be its master; the one asked gets {H 1|4, I asker, S name} and answers 2 (yes) or
 *        3 to 1, 5 (yes) or 6 to 4; 7 leaves the master, 8 sends a disciple away; 9 {I 0} asks
 *        for the relations. The relations go to both sides after each change and answer 9:
 *        {H 9, B 1 and the master's row or B 0, B n disciples, B m other team members}, each row
 *        {B online, I id, B level, B sect, S name}; what happened as a 2023 text.
 *   friends (section "friends and private chat"): 1019 {B sub, B list 0 friends | 1 blacklist |
 *        2 enemies, B n, n x {I id, S name, B online, H level, I affinity, B sect}} after
 *        entering (lists 0 and 1) and as the answer to 1019 (10 add, 29 blacklist, 14, 30, 18
 *        remove, 34 enemies); 1065 {B 1, I friend} is answered by the private lines with the
 *        friend, each a 2025 text {I 0, S "name:text", ...}.
 *   1138 pet market (section "pet market"): {B 3|22, I npc, H page, H pages, B 0, B n, n x 13
 *        row values} a page of pets on sale (shop 71, also for the pet seller's options 宠物图鉴
 *        and 购买宠物), {B 9, ...} the role's own (sale page 111, for its option 寄售宠物), {B 7,
 *        ...} one put on sale, {B 14, I pet} one taken back, {B 8, full pet properties} for 查看
 *        (sub 8 {I npc, I 3, I pet});
 *        buying and selling change the pets (1130) and the silver (1090), a buy beyond the
 *        silver is refused with a 2023 text. The option 寄售物品 opens the item consignment
 *        (70) with 1050 {B 0, H 70, B 0}; its {B 1, I item, I 0, B 1 (kind: an item), I npc,
 *        I count, I price, I 0} (section "item consignment") keeps the count on sale, answered by
 *        the bag (1009 sub 3) and a 2023 text.
 * Guild, PK asks, rankings, viewing a player (section "guild, PK asks, rankings, viewing a player"):
 *   the steward (NPC 10010, 2032): 创建帮派 / 申请入帮 ask for a guild name (input row) and found
 *        it or apply to it; 帮派告示 answers 1107 {B 0|1, S notice}, 帮派捐献 1107 {B 3} (panel 53)
 *   1137 {B 1, S guild, B pages, B page, B n, n x {I id, S name, I rank, I level, I online}, B k,
 *        k x S news} the hall (34), followed for ranks 1-4 by 1140 {B 1, B pages, B page, B n,
 *        n x applicant}; 1137 {B 2, ...} a member's detail; 1107 {B 10} / {B 20} a donation or the
 *        notice done; 1107 {B 29, I inviter, S name, S guild} asks a role invited by 招收 (its yes
 *        1107 sub 30, its no sub 25); the 1107 actions (leave, kick, accept, turn away, appoint, hand over) are
 *        answered with the hall's page, 1090 (properties 9 rank, 21 guild state) and a 2023 text
 *   1303 {I id, S name, I 0, I sect, I level, S guild, I, S spouse, I 0, I deity, I 0, I 0, B n,
 *        n x {I count, I slot, S name, I level, I item, I icon}} a player's record (查看)
 *   1158 {B 5, I challenger, S name} / 1157 {B 2, I challenger, S name} ask the target of a PK or
 *        spar (also for 1127 {B 15, I player}, 切磋 in the player view); its yes (1158 sub 6 / 1157 sub 3) starts the pet battle for both
 *   1530 {B tab, B pages, B n, n x {S name, I value, I sect, I race}} rankings (217)
 *   1518 {B 2, B 0, H seconds, H kills} / {B 3, B round, B pages, B n, H, n x {S, S}, S} the PK
 *        tournament (113); 1139 {B 1, B mode} opens the tournament ranking (403), 1509 {B 1, B 1,
 *        I x 5} / {B 1, B mode, B n, B pages - 1, n x {B rank, S name, I score}} its pages
 *   1731 stalls (section "stall"), kept per role; the market keeper of 长安西区 (NPC 10020,
 *        option 摆摊) sets one up: property 0 bit 8 and 13 its name (in 1080, 1002, and 1090, also
 *        after a teleport) while it is set up there; {B 3, S name} named, {B 5|6, I id, B kind} put up / taken down (kind 0 item,
 *        1 pet, 2 a service: I craft * 1000 + level), {B 7} closed; the first {B 3} of a session
 *        also sends the crafts the role may offer {B 21, B n, n x {I craft, S name, B top level}}; another's stall: {B 1, I owner, S name, S owner name, B n, n x
 *        {I id, I count, I id, I 1, S price, I count, item properties}} its items, {B 2, I owner,
 *        S name, I n, n x {I pet, S name, I level, I 0, I price, I level, I animation}} its pets,
 *        {B 8, I owner, B n, n x {I craft, I level, I kind, S name, I price}} its services (a repair
 *        service is bought with 1031, see item work); a purchase (1731 {B 4, I owner, I id,
 *        B kind}) answers the buyer's bag or pets, 1090, {B 4, I id, B kind} and its items again,
 *        and sends the seller its bag or pets, {B 6, I id, B kind}, 1090 and a 2023 text.
 *   tasks (section "tasks"; the giver 任务使者 keeps six, each done by talking to another NPC):
 *        1403 {B 10, I npc, B n, n x {I task, S name, B icon}} the giver's task rows, before its
 *        2032; 1403 {B kind 12|13|14|15, I task, S name, S text, S progress, ...} a task (window
 *        74), the answer to 1403 sub 11 (a task row), sub 15 (its text) and to the giver's
 *        option 领取任务; 1403 {B 6, H 0, B pages, B n, ...} a page of the task events (215);
 *        accept (sub 8), hand in (sub 16, silver and items by 1090 and 1009) and abandon
 *        (sub 7) are answered by a 2023 text.
 */

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

public class StandInServer {

    // Ids of the messages this stand-in sends that answer no request of the same id.
    static final int SERVER_LIST = 1001;  // PacketHandler.SERVER_LIST -> window 10
    static final int TEXT_LOGIN = 2101;   // account/login result (NetworkManager.handleServerCode)
    static final int TEXT_NOTICE = 2023;  // notice shown for 3 s

    // Where a new role starts: stage 1, level file 1.map.o of the client's resources, no stage
    // flags (GameMap.getStageNumber bits 0x80000/0x200000 would forbid team actions there).
    static final int START_STAGE_FLAGS = 0, START_STAGE = 10000, START_LEVEL = 1;
    static final String START_STAGE_NAME = "长安中心";
    static final int START_COL = 5, START_ROW = 5;
    // CharacterCreateScreen: race base sprite ids and the valid appearance ids.
    static final int[] RACE_BASE_IDS = {19000, 26000, 20000};
    // RechargePage amounts, which are the face values of the 7 point cards.
    static final int[] CARD_VALUES = {10, 20, 30, 50, 100, 300, 500};

    static byte[] xorKey;
    static int port = 5920;
    // Level of a new role: 1, or what --level N sets (a test's role that needs a level the
    // client checks for, such as 10 for the mall).
    static int startLevel = 1;

    // ---- wire format ---------------------------------------------------------------------

    /** One message: command id and its tagged values (Byte, Short, Integer, String, byte[]). */
    static final class Msg {
        final int cmd;
        final List<Object> v = new ArrayList<>();

        Msg(int cmd) { this.cmd = cmd; }
        Msg b(int x) { v.add((byte) x); return this; }
        Msg h(int x) { v.add((short) x); return this; }
        Msg i(int x) { v.add(x); return this; }
        Msg s(String x) { v.add(x); return this; }

        int intAt(int k) {
            Object o = k < v.size() ? v.get(k) : null;
            return o instanceof Number ? ((Number) o).intValue() : 0;
        }

        String strAt(int k) {
            Object o = k < v.size() ? v.get(k) : null;
            return o instanceof String ? (String) o : "";
        }

        byte[] encode() {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bo);
            try {
                d.writeShort(cmd);
                for (Object o : v) {
                    if (o instanceof Byte) { d.writeByte(2); d.writeByte((Byte) o); }
                    else if (o instanceof Short) { d.writeByte(3); d.writeShort((Short) o); }
                    else if (o instanceof Integer) { d.writeByte(4); d.writeInt((Integer) o); }
                    else {
                        byte[] s = ((String) o).getBytes(StandardCharsets.UTF_8);
                        d.writeByte(6); d.writeShort(s.length); d.write(s);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return bo.toByteArray();
        }

        /** Reads like the client's MessageSender.readValues: tags 1/3 short, 4/5 int, 2 byte,
         *  6 string, 7 byte[]; 0xFF or the end stops; other tag bytes are skipped. */
        static Msg decode(byte[] data) throws IOException {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            Msg m = new Msg(in.readUnsignedShort());
            int t;
            while ((t = in.read()) != -1 && t != 0xFF) {
                switch (t) {
                    case 1: case 3: m.v.add(in.readShort()); break;
                    case 4: case 5: m.v.add(in.readInt()); break;
                    case 2: m.v.add(in.readByte()); break;
                    case 6: case 7: {
                        byte[] s = new byte[in.readUnsignedShort()];
                        in.readFully(s);
                        m.v.add(t == 6 ? new String(s, StandardCharsets.UTF_8) : s);
                        break;
                    }
                    default: break;
                }
            }
            return m;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder().append(cmd).append(" {");
            for (int k = 0; k < v.size(); k++) {
                Object o = v.get(k);
                sb.append(k == 0 ? "" : ", ").append(o instanceof Byte ? "B " : o instanceof Short ? "H "
                        : o instanceof Integer ? "I " : o instanceof String ? "S " : "bytes ")
                        .append(o instanceof String ? "\"" + o + "\"" : o instanceof byte[] ? ((byte[]) o).length : o);
            }
            return sb.append('}').toString();
        }
    }

    /** The client's StringUtil.xorBytes; applying it twice restores the array. */
    static void xor(byte[] a) {
        int start = a.length % xorKey.length;
        for (int k = 0; k < a.length; k++) a[k] ^= xorKey[(start + k) % xorKey.length];
    }

    // ---- state ---------------------------------------------------------------------------

    static final class Account {
        final String name;
        String password;
        final String phone;
        final int spId;
        final Role[] slots = new Role[3];
        int points;                             // credited only by a paid recharge: never here
        final int[] cards = new int[CARD_VALUES.length];
        final List<String> unpaidOrders = new ArrayList<>();

        Account(String name, String password, String phone, int spId) {
            this.name = name; this.password = password; this.phone = phone; this.spId = spId;
        }
    }

    static final class Role {
        int id, slot, appearance, level = startLevel, sect;
        String name;
        Account account;
        int stageFlags = START_STAGE_FLAGS, stageId = START_STAGE, stageLevel = START_LEVEL;
        int col = START_COL, row = START_ROW;
        String stageName = START_STAGE_NAME;

        /** CharacterCreateScreen: appearance = 100 * (gender + 1) + race * 2 + avatar. */
        int race() { return (appearance % 100) / 2; }
        int gender() { return appearance / 100 - 1; }
        int equipment() { return RACE_BASE_IDS[race()]; }
    }

    /** One client: a socket connection, or the HTTP session named by its ints A and B. */
    static final class Session {
        final int a, b;
        Account account;
        Role player;
        final ArrayDeque<Msg> out = new ArrayDeque<>();

        Session(int a, int b) { this.a = a; this.b = b; }
    }

    static final Object lock = new Object();
    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<Integer, Role> roles = new HashMap<>();
    static final Map<Integer, Session> httpSessions = new HashMap<>();
    static final Set<Session> sessions = new HashSet<>();
    static final Random random = new Random();
    static int nextRoleId = 1;
    static int nextSessionId = 1;

    static Session newSession() {
        synchronized (lock) {
            int b;
            do b = random.nextInt(); while (b == 0);
            Session s = new Session(nextSessionId++, b);
            sessions.add(s);
            s.out.add(serverList());
            return s;
        }
    }


    // ---- replies -------------------------------------------------------------------------

    /** The 7-field text message of NetworkManager.handleServerCode; the code is the command id. */
    static Msg text(int code, String message) {
        return new Msg(code).i(0).s(message).s("SYSTEM").s("").i(0).i(0);
    }

    /** ServerListScreen.handleMessage: [0],[1] unread, [2] count, then per server
     *  name, host, status 0-3, line, line count. The one server listed is this one. */
    static Msg serverList() {
        int online = 0;
        for (Session s : sessions) if (s.player != null) online++;
        int status = online >= 100 ? 3 : online >= 50 ? 2 : 1;
        return new Msg(SERVER_LIST).b(0).b(0).b(1)
                .s("本机").s(host()).b(status).b(1).b(1);
    }

    static String host() { return "127.0.0.1:" + port; }

    /** PacketHandler.readProperties: B count, then (B key, value) pairs that the client stores
     *  with MapObject.setSlot and reads through Format/MapObject: 1 id (getFlags), 2 and 15 the
     *  gender's sprite parts (Format.loadFromCode, as CharacterCreateScreen.refreshAppearance
     *  sets them), 3 name, 6 appearance, 7 equipment, 11 level, 12 sect (GameText.mapNamesExtra),
     *  39 race (1-based index of GameText.racePrefixes); the gauges GameScene draws: 31/32
     *  experience and the next level's, 40/41 and 61 life, 42/43 mana, all worked out from the
     *  level (full life and mana, no experience yet). */
    static Msg properties(Msg m, Role r) {
        int part = r.gender() > 0 ? 200 : 100;
        int life = maxLife(r), mana = maxMana(r);
        return m.b(17).b(1).i(r.id).b(2).i(12000 + part).b(3).s(r.name).b(6).i(r.appearance)
                .b(7).i(r.equipment()).b(11).i(r.level).b(12).i(r.sect).b(15).i(14000 + part)
                .b(39).i(r.race() + 1).b(31).i(0).b(32).i(100 * r.level).b(40).i(life).b(41).i(life)
                .b(61).i(life).b(42).i(mana).b(43).i(mana).b(23).s(titleOf(r));
    }

    /** PacketHandler.readRoles from value index `from`: B count, then per role B slot,
     *  H appearance, I equipment code and the properties. Value `from - 1` is the sub code 0. */
    static Msg roleList(Msg m, Account acc) {
        int n = 0;
        for (Role r : acc.slots) if (r != null) n++;
        m.b(0).b(n);
        for (Role r : acc.slots) if (r != null) properties(m.b(r.slot).h(r.appearance).i(r.equipment()), r);
        return m;
    }

    static void handle(Session s, Msg m, List<Msg> out) {
        switch (m.cmd) {
            case 1400: account(s, m, out); break;
            case 1051: leave(s); login(s, m, out); break;
            case 1080: if (m.intAt(0) == 0) leave(s); role(s, m, out); if (m.intAt(0) == 0) { arrive(s, out); friendLists(s, out); } break;
            case 1005: move(s, m); moved(s, m, out); break;
            case 1145: goTo(s, m, out); break;
            case 1009: if (m.intAt(0) == 153) fly(s, m, out); else if (m.intAt(0) == 109) petFeed(s, m, out); else if (STORAGE_ACTIONS.contains(m.intAt(0))) storage(s, m, out); else if (m.intAt(0) == 142) decompose(s, m, out); else if (m.intAt(0) == 81) gift(s, m, out); else if (USE_ACTIONS.contains(m.intAt(0))) useIn(s, m, out); else item(s, m, out); break;
            case 1031: repair(s, m, out); break;
            case 1050: work(s, m, out); break;
            case 1032: view(s, m, out); break;
            case 1133: title(s, m, out); break;
            case 1100: billing(s, m, out); break;
            case 1130: if (m.intAt(0) >= 2 && m.intAt(0) <= 5) petStorage(s, m, out); else if (m.intAt(0) == 16 || m.intAt(0) == 18) petFusion(s, m, out); else pet(s, m, out); break;
            case 1134: petSlot(s, m, out); break;
            case 1127: petInfo(s, m, out); break;
            case 1131: horse(s, m, out); break;
            case 1158: case 1157: challenge(s, m, out); break;
            case 1041: battleAction(s, m, out); break;
            case 1040: roundDone(s, m, out); break;
            case 1090: if (s.player != null) out.add(playerProperties(new Msg(1090).b(0), s.player)); break;
            case 1128: allocate(s, m, out); break;
            case 1523: shortcut(s, m, out); break;
            case 1103: skill(s, m, out); break;
            case 1161: talk(s, m, out); break;
            case 2032: if (!guildDesk(s, m, out)) choose(s, m, out); break;
            case 2026: chat(s, m, out); break;
            case 1531: guide(s, m, out); break;
            case 1500: mail(s, m, out); break;
            case 1056: trade(s, m, out); break;
            case 1033: shop(s, m, out); break;
            case 1091: market(s, m, out); break;
            case 1023: team(s, m, out); break;
            case 1132: mentor(s, m, out); break;
            case 1019: friend(s, m, out); break;
            case 1065: history(s, m, out); break;
            case 1138: petMarket(s, m, out); break;
            case 1530: ranking(s, m, out); break;
            case 1303: viewRole(s, m, out); break;
            case 1137: case 1140: guildPage(s, m, out); break;
            case 1107: guild(s, m, out); break;
            case 1518: tournament(s, m, out); break;
            case 1139: case 1509: guildRanking(s, m, out); break;
            case 1731: stall(s, m, out); break;
            case 1403: task(s, m, out); break;
            default: log("   (no stand-in answer for " + m.cmd + ")");
        }
    }

    /** 1400 sub 2 {S account, S password, S phone, I spId} registers; sub 1 {S user, S text}
     *  sets the password. Both answer with 2101, which the client shows after logging out. */
    static void account(Session s, Msg m, List<Msg> out) {
        int sub = m.intAt(0);
        String name = m.strAt(1).trim();
        if (sub == 2) {
            String password = m.strAt(2).trim();
            if (name.isEmpty() || password.isEmpty()) out.add(text(TEXT_LOGIN, "账号或密码为空"));
            else if (accounts.containsKey(name)) out.add(text(TEXT_LOGIN, "账号已存在"));
            else {
                accounts.put(name, new Account(name, password, m.strAt(3), m.intAt(4)));
                out.add(text(TEXT_LOGIN, "ACCOK"));
            }
        } else if (sub == 1) {
            Account acc = accounts.get(name);
            String password = m.strAt(2).trim();
            if (acc == null) out.add(text(TEXT_LOGIN, "账号不存在"));
            else if (password.isEmpty()) out.add(text(TEXT_LOGIN, "密码不能为空"));
            else {
                acc.password = password;
                out.add(text(TEXT_LOGIN, "PASSWDOK"));
            }
        }
    }

    /** 1051 {S user, S password, S host, I 1, B channelMode} (ServerListScreen.connectToLine):
     *  the role list (it opens window 14, which role creation needs), followed by 2101
     *  SYSTEM/NEW_ROLE (window 25) when the account has no role yet; 2101 error text otherwise. */
    static void login(Session s, Msg m, List<Msg> out) {
        Account acc = accounts.get(m.strAt(0).trim());
        if (acc == null) out.add(text(TEXT_LOGIN, "账号不存在"));
        else if (!acc.password.equals(m.strAt(1).trim())) out.add(text(TEXT_LOGIN, "密码错误"));
        else if (!host().equals(m.strAt(2))) out.add(text(TEXT_LOGIN, "服务器不存在"));
        else {
            s.account = acc;
            s.player = null;
            Msg list = roleList(new Msg(1051), acc);
            out.add(list);
            if (list.intAt(1) == 0) out.add(text(TEXT_LOGIN, "NEW_ROLE"));
        }
    }

    /** 1080 {H sub, ...}: 2 create {S nickname, H appearance, B slot} (CharacterCreateScreen),
     *  1 delete {I roleId}, 0 enter the game {I roleId} (RoleSelectScreen). */
    static void role(Session s, Msg m, List<Msg> out) {
        Account acc = s.account;
        if (acc == null) { out.add(text(TEXT_LOGIN, "请先登录")); return; }
        int sub = m.intAt(0);
        if (sub == 2) {
            String name = m.strAt(1).trim();
            int appearance = m.intAt(2), slot = m.intAt(3);
            boolean taken = false;
            for (Role r : roles.values()) taken |= r.name.equals(name);
            if (name.isEmpty() || name.length() > 8) out.add(text(TEXT_NOTICE, "昵称长度不对"));
            else if (taken) out.add(text(TEXT_NOTICE, "昵称已被使用"));
            else if (appearance / 100 < 1 || appearance / 100 > 2 || appearance % 100 > 5)
                out.add(text(TEXT_NOTICE, "形象不存在"));
            else if (slot < 0 || slot > 2 || acc.slots[slot] != null) out.add(text(TEXT_NOTICE, "角色位置已占用"));
            else {
                Role r = new Role();
                r.id = nextRoleId++;
                r.name = name;
                r.appearance = appearance;
                r.sect = r.level >= 10 ? r.race() + 1 : 0;  // from level 10 on, the sect of its race
                r.slot = slot;
                r.account = acc;
                acc.slots[slot] = r;
                roles.put(r.id, r);
                out.add(roleList(new Msg(1080).h(2), acc));
            }
            return;
        }
        Role r = roles.get(m.intAt(1));
        if (r == null || r.account != acc) { out.add(text(TEXT_NOTICE, "角色不存在")); return; }
        if (sub == 1) {
            acc.slots[r.slot] = null;
            roles.remove(r.id);
            for (Session o : sessions) if (o.player == r) o.player = null;
            out.add(new Msg(1080).h(1).i(r.id));
        } else if (sub == 0) {
            s.player = r;
            // PacketHandler.enterGame: GameMap.setStage(stage flags, stageId, level to load, name),
            // then MainCanvas2(col, row, .., appearance, equipment) and its properties.
            out.add(places(playerProperties(new Msg(1080).h(0).i(r.stageFlags).i(r.stageId).i(r.stageLevel)
                    .s(r.stageName).h(r.col).h(r.row).h(r.appearance).i(r.equipment()), r), r.stageId));
            out.add(petList(r, 0));
            out.add(bag(r, 0));
            out.add(battleSkills(r));
            out.add(bindings(new Msg(1523).b(0), r));
        }
    }

    /** 1005 {I playerId, B dir, B 0, H col, H row, I stageId}: stores the position, which the
     *  next 1080 sub 0 returns, and counts the tiles walked where wild pets live. No reply. */
    static void move(Session s, Msg m) {
        Role r = roles.get(m.intAt(0));
        Account acc = s.account;
        if (r == null || r.account != acc || m.intAt(5) != r.stageId) {
            log("   (move ignored: not this client's player or not its stage)");
            return;
        }
        wildSteps.merge(r.id, r.stageId != WILD_STAGE || m.intAt(4) < WILD_ROW ? 0
                : Math.min(Math.max(Math.abs(m.intAt(3) - r.col), Math.abs(m.intAt(4) - r.row)), m.intAt(4) - WILD_ROW + 1), Integer::sum);
        r.col = m.intAt(3);
        r.row = m.intAt(4);
        s.player = r;
    }

    /** 1100: billing. No payment ever reaches this stand-in, so every answer is unpaid. */
    static void billing(Session s, Msg m, List<Msg> out) {
        Account acc = s.account;
        int sub = m.intAt(0);
        if (sub != 0 && sub != 10 && sub != 11 && sub != 12) return;
        // RechargePage {B 0, B carrier, I amount, S account, S contact, S phone}: the order stays
        // unpaid, and no card of it is listed.
        if (sub == 0 && acc != null) acc.unpaidOrders.add(m.intAt(1) + "/" + m.intAt(2) + "/" + m.strAt(3));
        // 11 {B 1-based card} claims one card, 12 {I 7} all: unclaimed cards become points.
        int claimed = 0;
        if (acc != null && (sub == 11 || sub == 12)) {
            for (int k = 0; k < CARD_VALUES.length; k++) {
                if (sub == 12 || m.intAt(1) == k + 1) {
                    claimed += acc.cards[k];
                    acc.points += acc.cards[k] * CARD_VALUES[k];
                    acc.cards[k] = 0;
                }
            }
        }
        // PointCardPanel.handleMessage: [1] points, then per card [2i+2] value, [2i+3] count.
        Msg r = new Msg(1100).b(sub).i(acc == null ? 0 : acc.points);
        for (int k = 0; k < CARD_VALUES.length; k++) r.i(CARD_VALUES[k]).b(acc == null ? 0 : acc.cards[k]);
        out.add(r);
        // The notice replaces the client's "please wait" message.
        if (sub == 0) out.add(text(TEXT_NOTICE, "充值未到账：没有收到付款"));
        else if (sub != 10 && claimed == 0) out.add(text(TEXT_NOTICE, "没有可领取的点卡：充值未到账"));
    }

    // ---- pets and horses ----------------------------------------------------------------

    /** Kinds of pet a role may own: name, animation id (a blank placeholder of the client),
     *  nature, and the growth caps the growth page draws its bars against (1127 sub 18). */
    static final String[] PET_NAMES = {"灵狐", "石龟", "小虎"};
    static final int[] PET_ANIMS = {1100000, 1110000, 1120000};
    static final String[] PET_NATURES = {"机敏", "沉稳", "勇猛"};
    static final int[][] PET_CAPS = {{1500, 1400, 1200, 1600, 1500, 1300}, {1800, 1100, 1700, 1200, 1000, 1250},
            {1400, 1700, 1300, 1100, 1400, 1350}};
    static int nextPetId = 1;

    static final class Pet {
        int id, kind, level, state, follow, life = 100, points;
        String name;
        int[] stats = new int[5];   // 力量 体质 灵力 耐力 敏捷 (properties 32-36)
        int[] added = new int[5];   // what of them the owner's points put there (1128 sub 2)
        int hp, mp;

        int maxHp() { return 50 + 10 * level + 5 * stats[1]; }
        int maxMp() { return 30 + 5 * level + 5 * stats[2]; }
    }

    /** Each role's pets, made when it first enters: one of each kind, two of them of level 30
     *  and up (the level fusion asks for). */
    static final Map<Integer, List<Pet>> petsOf = new HashMap<>();

    static List<Pet> pets(Role r) {
        return petsOf.computeIfAbsent(r.id, k -> {
            List<Pet> l = new ArrayList<>();
            for (int kind = 0; kind < PET_NAMES.length; kind++) l.add(newPet(kind, kind == 2 ? 5 : 30 + kind));
            // and a piece of spare equipment the pets can be fed with
            Item food = new Item(40000000, "旧皮甲", 3002, freeSlot(r), 1, 0, 20);
            food.dur = food.maxDur = 20;
            itemsOf(r).add(food);
            return l;
        });
    }

    /** A new pet of the kind and level, its stats worked out from both. */
    static Pet newPet(int kind, int level) {
        Pet p = new Pet();
        p.id = 5000 + nextPetId++;
        p.kind = kind;
        p.name = PET_NAMES[kind];
        p.level = level;
        for (int j = 0; j < 5; j++) p.stats[j] = p.level + 2 * ((kind + j) % 3);
        p.points = 2 * kind + 3;
        p.hp = p.maxHp();
        p.mp = p.maxMp();
        return p;
    }

    /** 1009 {H 109, I item, I pet} (the bag's 喂食, then a pet of the list 47): the pet eats a
     *  piece of equipment from the bag that is not worn and not bound (status 0): its life and
     *  mana are full again and its lifespan grows by 10. Answered by the bag and the pet list. */
    static void petFeed(Session s, Msg m, List<Msg> out) {
        Pet p = findPet(s, m.intAt(2));
        Item it = s.player == null ? null : findItem(s.player, m.intAt(1));
        if (p == null || it == null || !it.equipment() || it.worn == 1 || it.status != 0) {
            out.add(text(TEXT_NOTICE, "宠物不能吃这个"));
            return;
        }
        itemsOf(s.player).remove(it);
        p.hp = p.maxHp();
        p.mp = p.maxMp();
        p.life += 10;
        out.add(bag(s.player, 109));
        out.add(petList(s.player, 109));
    }

    static Pet findPet(Session s, int id) {
        if (s.player == null) return null;
        for (Pet p : pets(s.player)) if (p.id == id) return p;
        return null;
    }

    /** A pet's property list as Overlay reads it: 1 id, 3 animation, 4 name, 7 owner, 8 level,
     *  9 state (0 waiting, 1 out), 10 following, 38/39 life, 40/41 mana, 56 lifespan, 57 nature,
     *  60 mood; with full, also 30 experience, 31 rating, 32-36 the five stats, 37 unspent
     *  points, 42-48 combat values worked out from the stats and 49-54 the growth values. */
    static Msg petProperties(Msg m, Role r, Pet p, boolean full) {
        int hp = p.maxHp(), mp = p.maxMp();
        m.b(full ? 35 : 14).b(1).i(p.id).b(3).i(PET_ANIMS[p.kind]).b(4).s(p.name).b(7).i(r == null ? PET_SELLER : r.id).b(8).i(p.level)
                .b(9).i(p.state).b(10).i(p.follow).b(38).i(p.hp).b(39).i(hp).b(40).i(p.mp).b(41).i(mp)
                .b(56).i(p.life).b(57).s(PET_NATURES[p.kind]).b(60).s(p.hp * 2 > hp ? "开心" : "低落");
        if (full) {
            int rating = 0;
            for (int v : p.stats) rating += v;
            m.b(30).i(p.level * 100).b(31).i(rating);
            for (int j = 0; j < 5; j++) m.b(32 + j).i(p.stats[j]);
            m.b(37).i(p.points).b(42).i(2 * p.stats[0]).b(43).i(2 * p.stats[3]).b(44).i(2 * p.stats[2])
                    .b(45).i(p.stats[2] + p.stats[3]).b(46).i(p.stats[4]).b(47).i(80 + p.stats[4] / 2).b(48).i(p.stats[4] / 2);
            for (int j = 0; j < 6; j++) m.b(49 + j).i(PET_CAPS[p.kind][j] * (60 + p.level) / 100);
        }
        return m;
    }

    /** 1130 {B sub, B n, n x pet properties}: the role's pets, after entering and after each
     *  pet request. */
    static Msg petList(Role r, int sub) {
        List<Pet> l = pets(r);
        Msg m = new Msg(1130).b(sub).b(l.size());
        for (Pet p : l) petProperties(m, r, p, false);
        return m;
    }

    /** 1130 (FeedPanel): {B 1, I pet} release, {B 15, I pet, S name} rename, {B 10, I pet, B 1|0}
     *  out to fight (one pet at a time) or waiting, {B 48, I pet, B 1|0} follow the owner or not.
     *  Answered by the pet list. */
    static void pet(Session s, Msg m, List<Msg> out) {
        int sub = m.intAt(0);
        Pet p = findPet(s, m.intAt(1));
        if (p == null) { out.add(text(TEXT_NOTICE, "宠物不存在")); return; }
        String name = m.strAt(2).trim();
        if (sub == 1 && p.state == 1) { out.add(text(TEXT_NOTICE, "出战的宠物不能放生")); return; }
        if (sub == 15 && (name.isEmpty() || name.length() > 6)) { out.add(text(TEXT_NOTICE, "名字长度不对")); return; }
        for (Pet o : pets(s.player)) {
            if (sub == 10 && m.intAt(2) == 1 && o.state == 1) o.state = 0;
            if (sub == 48 && m.intAt(2) == 1) o.follow = 0;
        }
        if (sub == 1) pets(s.player).remove(p);
        else if (sub == 15) p.name = name;
        else if (sub == 10) p.state = m.intAt(2) == 1 ? 1 : 0;
        else if (sub == 48) p.follow = m.intAt(2) == 1 ? 1 : 0;
        out.add(petList(s.player, sub));
        if (sub == 10) out.add(battleSkills(s.player));
    }

    /** 1127 (pet info, GameContext 136): {B 9, I pet} the pet's full properties ({B 16, I owner,
     *  I pet} another player's, as {B 16, ...}); {B 15, I player} 切磋 from the player view (as
     *  1157 sub 2, section "guild, PK asks"); {B 18, I pet}
     *  the caps of its growth values {B 18, I pet, 6 x I}; {B 19, I owner, I pet} its equipment
     *  rows {B 19, B n, n x 6 values}: pets wear none here. Any pet kept here may be looked at. */
    static void petInfo(Session s, Msg m, List<Msg> out) {
        int sub = m.intAt(0);
        // {B 15, I player}: 切磋 from the player view (18), asked as the map's 1157 sub 2
        if (sub == 15 && s.player != null) { challenge(s, new Msg(1157).b(2).i(s.player.id).i(m.intAt(1)), out); return; }
        Pet p = anyPet(m.intAt(sub == 19 || sub == 16 ? 2 : 1));
        if (p == null) { out.add(text(TEXT_NOTICE, "宠物不存在")); return; }
        if (sub == 9 || sub == 16) petView(new Msg(1127).b(sub), p, out);
        else if (sub == 18) {
            Msg r = new Msg(1127).b(18).i(p.id);
            for (int cap : PET_CAPS[p.kind]) r.i(cap);
            out.add(r);
        } else if (sub == 19) out.add(new Msg(1127).b(19).b(0));
    }

    /** Any pet kept here (a role's, a stored one, one on sale or in a mail) by its id, null when there is none. */
    static Pet anyPet(int id) {
        for (Map<Integer, List<Pet>> kept : List.of(petsOf, storedPets))
            for (List<Pet> l : kept.values()) for (Pet p : l) if (p.id == id) return p;
        for (Sale sale : market) if (sale.pet.id == id) return sale.pet;
        for (List<Mail> l : mails.values()) for (Mail x : l) if (x.pet != null && x.pet.id == id) return x.pet;
        return null;
    }

    /** 查看 of a pet (1127 sub 9/16, 1130 sub 5, 1138 sub 8, 1500 sub 6): the message begun with
     *  its sub gets the pet's full properties, with its owner (the pet seller for its own stock). */
    static void petView(Msg head, Pet p, List<Msg> out) {
        Role owner = null;
        for (Map<Integer, List<Pet>> kept : List.of(petsOf, storedPets))
            for (Map.Entry<Integer, List<Pet>> e : kept.entrySet()) if (e.getValue().contains(p)) owner = roles.get(e.getKey());
        for (Sale sale : market) if (sale.pet == p) owner = sale.seller;
        out.add(p == null ? text(TEXT_NOTICE, "宠物不存在") : petProperties(head, owner, p, true));
    }

    /** Skills of each pet kind: id, name, what it does (1103 sub 30/31). */
    static final int[][] PET_SKILL_IDS = {{4001, 4002}, {4011, 4012}, {4021, 4022}};
    static final String[][] PET_SKILLS = {{"灵击", "以灵力攻击一个敌人"}, {"幻影", "闪避提高"}, {"石肤", "防御提高"},
            {"反震", "反弹部分伤害"}, {"猛扑", "物理攻击一个敌人"}, {"怒吼", "攻击提高"}};

    /** 1103 (the skills page 204 of the pet info 136): {B 30, I pet} its skills {B 30, B n,
     *  n x {I skill, I level}}, the level rising with the pet's; {B 31, I pet, I skill} one
     *  skill {B 31, I skill, S name, B 0, B 0, I mana, I 0, I power, S what it does}. {B 32|33,
     *  I pet} (after 打造 or 幻化, window 105) is answered as 30. */
    static void petSkills(Session s, Msg m, List<Msg> out) {
        int sub = m.intAt(0) == 32 || m.intAt(0) == 33 ? 30 : m.intAt(0);
        Pet p = anyPet(m.intAt(1));
        if (p == null || (sub != 30 && sub != 31)) { log("   (no stand-in answer for 1103 sub " + sub + ")"); return; }
        int[] ids = PET_SKILL_IDS[p.kind];
        if (sub == 30) {
            out.add(new Msg(1103).b(30).b(ids.length).i(ids[0]).i(1 + p.level / 10).i(ids[1]).i(1 + p.level / 20));
            return;
        }
        for (int k = 0; k < ids.length; k++) {
            if (ids[k] != m.intAt(2)) continue;
            String[] skill = PET_SKILLS[2 * p.kind + k];
            out.add(new Msg(1103).b(31).i(ids[k]).s(skill[0]).b(0).b(0).i(10 + 5 * k).i(0).i(p.stats[0] * (2 + k)).s(skill[1]));
        }
    }

    /** Horses: name and animation id (a blank placeholder of the client) of the kinds a role owns. */
    static final String[] HORSE_NAMES = {"赤兔", "白马"};
    static final int[] HORSE_ANIMS = {1200000, 1210000};
    static int nextHorseId = 1;

    static final class Horse {
        int id, kind, ride, level = 1, affection = 50, satiety = 80, growth, age = 1, points = 5;
        String name;
        int[] stats = new int[5];
    }

    static final Map<Integer, List<Horse>> horsesOf = new HashMap<>();

    static List<Horse> horses(Role r) {
        return horsesOf.computeIfAbsent(r.id, k -> {
            List<Horse> l = new ArrayList<>();
            for (int kind = 0; kind < HORSE_NAMES.length; kind++) {
                Horse h = new Horse();
                h.id = 7000 + nextHorseId++;
                h.kind = kind;
                h.name = HORSE_NAMES[kind];
                h.growth = 1100 + 100 * kind;
                for (int j = 0; j < 5; j++) h.stats[j] = 10 + 3 * ((kind + j) % 2);
                l.add(h);
            }
            return l;
        });
    }

    /** 1131 sub 6 {B 6, I horse, I k, k x (I field, value)}: the changed fields of one horse. */
    static Msg horseFields(Horse h, int... fields) {
        Msg m = new Msg(1131).b(6).i(h.id).i(fields.length);
        for (int f : fields) {
            m.i(f);
            if (f == 1) m.s(h.name);
            else m.i(f == 3 ? h.ride : f == 5 ? h.affection : f == 6 ? h.satiety : f == 15 ? h.points : h.stats[f - 10]);
        }
        return m;
    }

    /** 1131 (HorseScreen 401): {B 1} the list {B 1, B n, n x 16 fields: I id, S name, I animation,
     *  I ridden, I level, I affection, I satiety, I growth rate, I growth, I age, 5 x I stat,
     *  I unspent points}; {B 2, I id} ride it (the other is dismounted), {B 3, I id} dismount,
     *  {B 5, I id, S name} rename, answered by sub 6 for each changed horse; {B 7, I id} release
     *  (not the ridden one), answered by {B 7, I id}; {B 8, I id, 5 x I} put unspent points on
     *  the stats, answered by sub 6. */
    static void horse(Session s, Msg m, List<Msg> out) {
        if (s.player == null) return;
        List<Horse> l = horses(s.player);
        int sub = m.intAt(0);
        if (sub == 1) {
            Msg r = new Msg(1131).b(1).b(l.size());
            for (Horse h : l) {
                r.i(h.id).s(h.name).i(HORSE_ANIMS[h.kind]).i(h.ride).i(h.level).i(h.affection).i(h.satiety)
                        .i(h.growth).i(h.growth * h.level / 10).i(h.age);
                for (int v : h.stats) r.i(v);
                r.i(h.points);
            }
            out.add(r);
            return;
        }
        Horse h = null;
        for (Horse o : l) if (o.id == m.intAt(1)) h = o;
        if (h == null) { out.add(text(TEXT_NOTICE, "坐骑不存在")); return; }
        if (sub == 2) {
            for (Horse o : l) if (o != h && o.ride == 1) { o.ride = 0; out.add(horseFields(o, 3)); }
            h.ride = 1;
            out.add(horseFields(h, 3));
        } else if (sub == 3) {
            h.ride = 0;
            out.add(horseFields(h, 3));
        } else if (sub == 5) {
            String name = m.strAt(2).trim();
            if (name.isEmpty() || name.length() > 6) { out.add(text(TEXT_NOTICE, "名字长度不对")); return; }
            h.name = name;
            out.add(horseFields(h, 1));
        } else if (sub == 7) {
            if (h.ride == 1) { out.add(text(TEXT_NOTICE, "骑乘中的坐骑不能放生")); return; }
            l.remove(h);
            out.add(new Msg(1131).b(7).i(h.id));
        } else if (sub == 8) {
            int sum = 0;
            for (int j = 0; j < 5; j++) sum += Math.max(0, m.intAt(2 + j));
            if (sum > h.points) { out.add(text(TEXT_NOTICE, "潜力点不足")); return; }
            for (int j = 0; j < 5; j++) h.stats[j] += Math.max(0, m.intAt(2 + j));
            h.points -= sum;
            out.add(horseFields(h, 10, 11, 12, 13, 14, 15));
        }
    }

    // ---- world: other players, stages, teleports, places ----------------------------------

    // Stages: {stage id (a node id of the world map, MapScene), level file, arrival col, row}.
    static final int[][] STAGES = {{10000, 1, 5, 5}, {10001, 2, 3, 3}};
    static final String[] STAGE_NAMES = {"长安中心", "长安西区"};
    // Exit tiles: {stage, col, row, to stage, col, row}; stepping on one (1005) teleports.
    static final int[][] EXITS = {{10000, 8, 8, 10001, 3, 3}, {10001, 8, 8, 10000, 7, 7}};
    static final Map<Session, OutputStream> sockets = new HashMap<>();

    static int[] stage(int id) {
        for (int[] st : STAGES) if (st[0] == id) return st;
        return null;
    }

    /** Sends a message to another client now: on its socket, or with its next HTTP reply. */
    static void push(Session to, Msg m) {
        log(" => " + to.a + " " + m);
        OutputStream os = sockets.get(to);
        if (os == null) { to.out.add(m); return; }
        try {
            synchronized (os) { send(os, List.of(m)); }
        } catch (IOException e) {
            log("push failed: " + e.getMessage());
        }
    }

    /** The other clients whose players stand on the stage. */
    static List<Session> onStage(Session s, int stageId) {
        List<Session> l = new ArrayList<>();
        for (Session o : sessions) if (o != s && o.player != null && o.player.stageId == stageId) l.add(o);
        return l;
    }

    /** 1002 kind 0 (PacketHandler.readActor): {B 0, I id, H col, H row, I type, H appearance,
     *  I equipment, P} with property 1 the id. */
    static Msg actor(Role r) {
        Msg m = properties(new Msg(1002).b(0).i(r.id).h(r.col).h(r.row).i(100000).h(r.appearance).i(r.equipment()), r);
        return stallProperties(m, 7, r, false);
    }

    /** The player entered its stage: it gets the players there, they get it. */
    static void arrive(Session s, List<Msg> out) {
        if (s.player == null) return;
        for (Session o : onStage(s, s.player.stageId)) {
            out.add(actor(o.player));
            push(o, actor(s.player));
        }
        npcsOn(s.player.stageId, out);
    }

    /** The player leaves its stage (teleport, back to the login, disconnect): 1003 {B 0, I id}. */
    static void leave(Session s) {
        if (s.player == null) return;
        for (Session o : onStage(s, s.player.stageId)) push(o, new Msg(1003).b(0).i(s.player.id));
    }

    /** A stored move goes on to the other players on the stage; an exit tile teleports. */
    static void moved(Session s, Msg m, List<Msg> out) {
        Role r = s.player;
        if (r == null || r.id != m.intAt(0) || r.col != m.intAt(3) || r.row != m.intAt(4)) return;
        for (Session o : onStage(s, r.stageId)) push(o, m);
        for (int[] e : EXITS) if (e[0] == r.stageId && e[1] == r.col && e[2] == r.row) teleport(s, e[3], e[4], e[5], out);
        if (wildSteps.getOrDefault(r.id, 0) >= 3 && !battles.containsKey(s)) wild(s, out);
    }

    /** 1004 {I stage flags, I stage id, I level, S name, H col, H row, places}. */
    static void teleport(Session s, int stageId, int col, int row, List<Msg> out) {
        Role r = s.player;
        int[] st = stage(stageId);
        leave(s);
        r.stageId = stageId;
        r.stageLevel = st[1];
        r.stageName = STAGE_NAMES[Arrays.asList(STAGES).indexOf(st)];
        r.col = col;
        r.row = row;
        out.add(places(new Msg(1004).i(r.stageFlags).i(stageId).i(r.stageLevel).s(r.stageName).h(col).h(row), stageId));
        out.add(playerProperties(new Msg(1090).b(0), r));
        arrive(s, out);
    }

    /** The places list of a stage (GameState.menuQueue, window 45): B n, n x {I npc id, S name,
     *  B type (1 place), H col, H row, I stage, B 0, I kind}; kind 0 is walked to on this map,
     *  another kind is the stage that 1145 asks for. Here: the stage's exits and where they lead. */
    static Msg places(Msg m, int stageId) {
        List<int[]> exits = new ArrayList<>();
        for (int[] e : EXITS) if (e[0] == stageId) exits.add(e);
        m.b(2 * exits.size());
        for (int[] e : exits) {
            String to = STAGE_NAMES[Arrays.asList(STAGES).indexOf(stage(e[3]))];
            m.i(0).s("去" + to).b(1).h(e[1]).h(e[2]).i(stageId).b(0).i(0);
            m.i(0).s(to).b(1).h(e[4]).h(e[5]).i(e[3]).b(0).i(e[3]);
        }
        return m;
    }

    /** 1145 {B 0, I stage, x, y}: go to a place, on this stage or another; {B 1, I npc}: to an npc. */
    static void goTo(Session s, Msg m, List<Msg> out) {
        if (s.player == null) out.add(text(TEXT_NOTICE, "请先进入游戏"));
        else if (m.intAt(0) != 0 || stage(m.intAt(1)) == null) out.add(text(TEXT_NOTICE, "无法到达"));
        else teleport(s, m.intAt(1), m.intAt(2), m.intAt(3), out);
    }

    /** 1009 {H 153, I item, I node} (MapScene, a flying card): to the node's stage. */
    static void fly(Session s, Msg m, List<Msg> out) {
        int[] st = stage(m.intAt(2));
        Item it = s.player == null ? null : findItem(s.player, m.intAt(1));
        if (s.player == null || st == null) { out.add(text(TEXT_NOTICE, "无法到达")); return; }
        // a card the role holds (the bag's 飞行旗 too) is used up: one less
        if (it != null && it.code / 10000 == 33163) {
            if (--it.count <= 0) itemsOf(s.player).remove(it);
            out.add(bag(s.player, 153));
        }
        teleport(s, st[0], st[2], st[3], out);
    }

    // ---- pet battle ----------------------------------------------------------------------

    /** One side of a battle: a player (kind 1) or its pet out to fight (kind 2). */
    static final class Fighter {
        int id, owner, kind, side, slot, hp, maxHp, mp, maxMp, level, attack, defence, speed, anim;
        int action = -1, target, skill;
        String name;
        Session session;
        Role role;
        Pet pet;
    }

    static final class Battle {
        final List<Fighter> units = new ArrayList<>();
        int round = 1, fled;
        final Set<Session> changed = new HashSet<>();   // to get the units again (a pet summoned or recalled)
    }

    static final Map<Session, Battle> battles = new HashMap<>();

    static void addFighters(Battle b, Session s, int side) {
        Fighter f = new Fighter();
        Role r = s.player;
        f.id = r.id; f.owner = r.id; f.kind = 1; f.side = side; f.slot = 1; f.level = r.level;
        f.maxHp = f.hp = 80 + 20 * r.level; f.maxMp = f.mp = 40 + 10 * r.level;
        f.attack = 30 + 5 * r.level; f.defence = 10 + 2 * r.level; f.speed = 10 + r.level;
        f.name = r.name; f.session = s; f.role = r; f.anim = 100000;
        b.units.add(f);
        for (Pet p : pets(r)) if (p.state == 1) b.units.add(petFighter(s, p, side));
    }

    static Fighter petFighter(Session s, Pet p, int side) {
        Fighter g = new Fighter();
        g.id = p.id; g.owner = s.player.id; g.kind = 2; g.side = side; g.slot = 6; g.level = p.level;
        g.maxHp = p.maxHp(); g.hp = Math.max(1, p.hp); g.maxMp = p.maxMp(); g.mp = p.mp;
        g.attack = 2 * p.stats[0]; g.defence = p.stats[3]; g.speed = p.stats[4];
        g.name = p.name; g.session = s; g.role = s.player; g.pet = p; g.anim = PET_ANIMS[p.kind];
        return g;
    }

    /** 1040 {B 1, B n, n x {B kind, I sprite type, H appearance, I equipment, P}}: the units of
     *  the battle, sent when it starts and again after a round that summoned or recalled a pet. */
    static Msg units(Battle b) {
        Msg start = new Msg(1040).b(1).b(b.units.size());
        for (Fighter f : b.units) {
            start.b(f.kind).i(f.anim).h(f.kind == 1 ? f.role.appearance : 0)
                    .i(f.kind == 1 ? f.role.equipment() : 0).b(13).b(1).i(f.anim)
                    .b(14).i(f.id).b(0).i(f.owner).b(10).s(f.name).b(4).i(f.hp).b(16).i(f.maxHp).b(2).i(f.maxHp).b(15).i(f.mp).b(17).i(f.maxMp).b(5).i(f.level)
                    .b(7).i(f.side).b(12).i(f.kind).b(13).i(f.slot);
        }
        return start;
    }

    /** Wild pets: in the south of 长安西区 (rows WILD_ROW and down) every third tile walked meets
     *  one (the tiles of each reported move that lie there, counted in move). */
    static final int WILD_STAGE = 10001, WILD_ROW = 9;
    static final Map<Integer, Integer> wildSteps = new HashMap<>();
    static int wildMet;

    /** Starts a battle of the player (and its pet out to fight) against a wild pet baby (kind 4,
     *  named kind + 宝宝, which the auto-catch option catches), sent as a PK's start. */
    static void wild(Session s, List<Msg> out) {
        wildSteps.remove(s.player.id);
        Battle b = new Battle();
        addFighters(b, s, 1);
        Fighter w = new Fighter();
        w.pet = newPet(wildMet % PET_NAMES.length, 1 + wildMet % 3);
        w.id = 900000 + wildMet++; w.kind = 4; w.side = 2; w.slot = 1; w.level = w.pet.level;
        w.maxHp = w.hp = 300; w.maxMp = w.mp = 20; w.attack = 12; w.defence = 6; w.speed = 5;
        w.name = w.pet.name + "宝宝"; w.anim = PET_ANIMS[w.pet.kind];
        b.units.add(w);
        battles.put(s, b);
        out.add(units(b));
    }

    /** 1158 {B 5, I me, I target} (PK from the target grid): starts a battle at once between
     *  this player and the target's player when that one is online; both get 1040 sub 1 {B 1,
     *  B n, n x {B kind, I sprite type, H appearance, I equipment, P}} with P: 14 the unit id,
     *  1 its sprite type, 0 owner, 10 name, 4 life, 16 and 2 its most, 15/17 mana, 5 level, 7 side (1 the challenger's, 2 the
     *  other), 12 kind, 13 slot (1 player, 6 its pet). */
    static void pk(Session s, Msg m, List<Msg> out) {
        if (m.intAt(0) != 5 || s.player == null) return;
        Session other = null;
        synchronized (lock) {
            for (Session o : sessions) if (o != s && o.player != null && o.player.id == m.intAt(2)) other = o;
        }
        if (other == null) { out.add(text(TEXT_NOTICE, "对方不在线")); return; }
        if (battles.containsKey(s) || battles.containsKey(other)) { out.add(text(TEXT_NOTICE, "对方正在战斗中")); return; }
        Battle b = new Battle();
        addFighters(b, s, 1);
        addFighters(b, other, 2);
        Msg start = units(b);
        battles.put(s, b);
        battles.put(other, b);
        out.add(start);
        push(other, start);
    }

    /** 1041 {I action, B seq, I unit, I kind, I target, I kind, I skill, I level} (PetBattleScreen):
     *  the command of one unit of this client (a wild pet attacks the player). When every living
     *  unit has one, the round is worked out and both clients get 1041 {B n, n x {B length, values}},
     *  the actions in order of speed: [0] round, [1] source, [2] target, [3] 0, [4] 0, [5] command,
     *  [6] 0, [7] 1, [8] H 0, [9] 0, [10] 0, [11] target count, per target {I unit, I -1, I 2 when
     *  it falls else 0, I result (22 life change, 1 caught, 7 summoned), I value, I 0, I 0}, then
     *  S the line for the log. Attack (1) and auto (0) hit attack - defence / 2, halved on a
     *  defending (2) target; a skill (99, its id) costs its mana and hits half again as hard, or
     *  guards like 2 when it is not aimed at the other side; an item (4, its id) heals the own
     *  unit aimed at by 50 and is taken from the bag; catch (3) takes a wild pet (kind 4) into the
     *  player's pets; summon (7, the pet as target) and recall (8) change the pet out to fight,
     *  whose units and skills are sent after the round; flee (6) ends the battle, lost for the
     *  side that fled. */
    static void battleAction(Session s, Msg m, List<Msg> out) {
        Battle b = battles.get(s);
        if (b == null) return;
        for (Fighter f : b.units) {
            if (f.session == s && f.id == m.intAt(2) && f.hp > 0) { f.action = m.intAt(0); f.target = m.intAt(4); f.skill = m.intAt(6); }
            if (f.session == null) { f.action = 1; f.target = s.player.id; }
        }
        for (Fighter f : b.units) if (f.hp > 0 && f.action < 0) return;
        List<Fighter> order = new ArrayList<>(b.units), gone = new ArrayList<>(), come = new ArrayList<>();
        order.sort((x, y) -> y.speed != x.speed ? y.speed - x.speed : x.side - y.side);
        List<Msg> records = new ArrayList<>();
        Set<Session> bags = new HashSet<>();
        for (Fighter f : order) {
            if (f.hp <= 0 || b.fled != 0 || gone.contains(f)) continue;
            Fighter t = null, own = null;
            for (Fighter o : b.units) {
                if (o.id == f.target && o.side != f.side && o.hp > 0 && !gone.contains(o)) t = o;
                if (o.id == f.target && o.side == f.side) own = o;
            }
            Skill k = f.action == 99 ? find(f.kind == 1 ? learnt(f.role) : fightingPetSkills(f.role), f.skill) : null;
            Item it = f.action == 4 ? findItem(f.role, f.skill) : null;
            Pet p = f.action == 7 ? findPet(f.session, f.target) : null;
            boolean guard = f.action == 2 || k != null && t == null;
            if (t == null && !guard) for (Fighter o : b.units) if (t == null && o.side != f.side && o.hp > 0 && !gone.contains(o)) t = o;
            Msg r = new Msg(0).i(b.round).i(f.id).i(t == null ? 0 : t.id).i(0).i(0).i(f.action).i(0).i(1).h(0).i(0).i(0);
            if (f.action == 6) {
                b.fled = f.side;
                r.i(1).i(f.id).i(-1).i(0).i(0).i(1).i(0).i(0).s(f.name + "逃跑了");
            } else if (it != null && (it.flags & 0x4) != 0) {
                Fighter to = own == null ? f : own;
                int heal = Math.min(50, to.maxHp - to.hp);
                to.hp += heal;
                if (--it.count <= 0) itemsOf(f.role).remove(it);
                bags.add(f.session);
                r.i(1).i(to.id).i(-1).i(0).i(22).i(heal).i(0).i(0).s(f.name + "对" + to.name + "使用" + it.name + "，气血+" + heal);
            } else if (f.action == 3 && t != null) {
                boolean caught = t.kind == 4 && pets(f.role).size() < 6;
                if (caught) {
                    Pet c = newPet(t.pet.kind, t.level);
                    c.name = t.name;
                    pets(f.role).add(c);
                    gone.add(t);
                    bags.add(f.session);
                }
                r.i(1).i(t.id).i(-1).i(0).i(1).i(caught ? 1 : 0).i(0).i(0).s(f.name + (caught ? "捕捉了" + t.name : "捕捉失败"));
            } else if ((f.action == 7 && p != null && p.state != 1 || f.action == 8) && f.kind == 1) {
                Fighter out2 = null;
                for (Fighter o : b.units) if (o.kind == 2 && o.owner == f.id) out2 = o;
                if (out2 != null) { gone.add(out2); out2.pet.state = 0; }
                if (p != null) { p.state = 1; come.add(petFighter(f.session, p, f.side)); }
                for (Fighter o : b.units) if (o.session != null) b.changed.add(o.session);
                Fighter shown = p != null ? null : out2;
                r.i(shown == null ? 0 : 1);
                if (shown != null) r.i(shown.id).i(-1).i(10).i(0).i(0).i(0).i(0);
                r.s(p != null ? f.name + "召唤了" + p.name : f.name + "召回了" + (out2 == null ? "宠物" : out2.name));
            } else if ((f.action == 0 || f.action == 1 || f.action == 99) && t != null && !guard) {
                boolean skill = k != null && f.mp >= k.mp() / 10;
                if (skill) f.mp -= k.mp() / 10;
                int damage = Math.max(1, f.attack - t.defence / 2) * (skill ? 3 : 2) / 2;
                if (t.action == 2 || t.action == 99 && t.skill != 0 && guardsOf(b, t)) damage /= 2;
                t.hp = Math.max(0, t.hp - damage);
                r.i(1).i(t.id).i(-1).i(t.hp == 0 ? 2 : 0).i(22).i(-damage).i(0).i(0)
                        .s(f.name + (skill ? "施展" + k.name() : k != null ? "法力不足，" : "") + "攻击" + t.name + "，伤害" + damage);
            } else {
                r.i(0).s(f.name + (k != null ? "施展" + k.name() : f.action == 2 ? "防御" : "待命"));
            }
            records.add(r);
        }
        Msg round = new Msg(1041).b(records.size());
        for (Msg r : records) {
            round.b(r.v.size());
            round.v.addAll(r.v);
        }
        b.units.removeAll(gone);
        b.units.addAll(come);
        for (Fighter f : b.units) {
            f.action = -1;
            if (f.pet != null && f.kind == 2) f.pet.hp = f.hp;
        }
        b.round++;
        Set<Session> to = new HashSet<>();
        for (Fighter f : b.units) if (f.session != null) to.add(f.session);
        to.add(s);
        for (Session o : to) {
            List<Msg> l = o == s ? out : new ArrayList<>();
            l.add(round);
            if (bags.contains(o)) { l.add(bag(o.player, 4)); l.add(petList(o.player, 0)); }
            if (b.changed.contains(o)) { l.add(petList(o.player, 10)); l.add(battleSkills(o.player)); }
            if (o != s) for (Msg x : l) push(o, x);
        }
    }

    /** A unit that used a skill not aimed at the other side (a guard, as 2) this round. */
    static boolean guardsOf(Battle b, Fighter t) {
        for (Fighter o : b.units) if (o.id == t.target && o.side == t.side) return true;
        return false;
    }

    /** 1040 {B 2, ...} (PetBattleScreen: the round has played): answered by 1040 {B 2} for the
     *  next round (or the units, sub 1, when they changed), or {B 3, B 1 won | 0 lost} once a
     *  side has fallen, fled or been caught. */
    static void roundDone(Session s, Msg m, List<Msg> out) {
        Battle b = battles.get(s);
        if (b == null || m.intAt(0) != 2) return;
        int side = 0;
        boolean[] alive = new boolean[3];
        for (Fighter f : b.units) {
            if (f.session == s) side = f.side;
            if (f.hp > 0) alive[f.side] = true;
        }
        if (b.fled != 0 || !alive[1] || !alive[2]) {
            boolean won = b.fled != 0 ? b.fled != side : alive[side];
            if (!won && b.fled == 0) killedBy(s.player, b, side);
            battles.remove(s);
            out.add(new Msg(1040).b(3).b(won ? 1 : 0));
        } else {
            // the units again, instead of sub 2 (which their message starts too), after a summon or recall
            out.add(b.changed.remove(s) ? units(b) : new Msg(1040).b(2));
        }
    }

    // ---- menus: the player's sheet (properties the screens read) and shortcut keys ----------

    /** Per role: money, the five stats and what has been spent of the free points, the key
     *  bindings. Kept by role id, created with a new role's values when first asked for. */
    static final class Sheet {
        int silver = 1000, stored = 500000, beans, reserve, flags, storageRows, spent, usedToday;
        int vigour = 100, energy = 100;                 // 72 体力 and 73 活力, spent by the crafts
        final int[] stats = {10, 10, 10, 10, 10};       // 33-37 力量 体质 灵力 耐力 敏捷
        // key index (0-9, * and #: MenuScreen's key code - 27) -> menu entry (GameScene.runMenuAction);
        // a new role walks with 2, 4, 6 and 8 (entries 1-4: up, left, right, down)
        final Map<Integer, Integer> keys = new TreeMap<>(Map.of(2, 1, 4, 2, 6, 3, 8, 4));
        final Map<Integer, Integer> skills = new TreeMap<>();   // key index -> skill id
    }

    static final Map<Integer, Sheet> sheets = new HashMap<>();

    static Sheet sheet(Role r) { return sheets.computeIfAbsent(r.id, k -> new Sheet()); }

    /** Five free points a level (StatAllocPanel shows 38 less what is allocated on the page). */
    static int freePoints(Role r) { return 5 * r.level - sheet(r).spent; }

    /** GameText.attrDescriptions: 体质 sets the life, 灵力 the mana (and the magic values),
     *  力量 and 敏捷 the attack, 耐力 and 敏捷 the defence, 敏捷 the speed. */
    static int maxLife(Role r) { return 20 * r.level + 8 * sheet(r).stats[1]; }
    static int maxMana(Role r) { return 10 * r.level + 4 * sheet(r).stats[2]; }

    /** The role's properties with the player's own (PacketHandler.readProperties; the count is
     *  the first value): 0 flags (bit 8 a running stall), 33-37 stats, 38 free points, 44-51
     *  derived values (物攻 物防 魔攻 魔防 速度 命中 闪避 暴击), 53 silver cap (100000 a level),
     *  56 silver, 57 stored silver, 58 beans (bought with silver on the market, 1091),
     *  62 reserve, 69 storage rows beyond the first three, 72 体力 and 73 活力. */
    static Msg playerProperties(Msg m, Role r) {
        int at = m.v.size();
        properties(m, r);
        Sheet h = sheet(r);
        int[] st = h.stats;
        int[][] pairs = {{33, st[0]}, {34, st[1]}, {35, st[2]}, {36, st[3]}, {37, st[4]},
                {38, freePoints(r)}, {44, 2 * st[0] + st[4] / 2}, {45, 2 * st[3] + st[4] / 2},
                {46, 2 * st[2] + st[0] / 2}, {47, st[2] + st[3] / 2}, {48, st[4]}, {49, 50 + st[4]},
                {50, st[4] / 2}, {51, st[4] / 5}, {53, 100000 * r.level}, {56, h.silver},
                {57, h.stored}, {58, h.beans}, {62, h.reserve}, {69, h.storageRows},
                {70, h.usedToday}, {71, USE_LIMIT}, {72, h.vigour}, {73, h.energy}, {9, guildRank(r)}, {21, guildRank(r) == 1 ? 1 : guildRank(r) > 1 ? 2 : 0}};
        for (int[] p : pairs) m.b(p[0]).i(p[1]);
        m.v.set(at, (byte) ((Byte) m.v.get(at) + pairs.length));
        return stallProperties(m, at, r, true);
    }

    /** 1090 {B 0, P}: the player's properties, sent again by the handlers that change them. */
    static void pushSheet(Session s, List<Msg> out) {
        out.add(playerProperties(new Msg(1090).b(0), s.player));
    }

    /** 1128 {I player, H 1, H x 5} (StatAllocPanel): spends free points on the five stats; H 2 is a pet's. */
    static void allocate(Session s, Msg m, List<Msg> out) {
        Role r = s.player;
        if (m.intAt(1) == 2) { petPoints(s, m, out); return; }
        if (r == null || m.intAt(0) != r.id || m.intAt(1) != 1) { log("   (1128 not for the player)"); return; }
        int sum = 0;
        for (int k = 0; k < 5; k++) {
            if (m.intAt(2 + k) < 0) { out.add(text(TEXT_NOTICE, "加点无效")); return; }
            sum += m.intAt(2 + k);
        }
        if (sum > freePoints(r)) { out.add(text(TEXT_NOTICE, "属性点不足")); return; }
        Sheet h = sheet(r);
        for (int k = 0; k < 5; k++) h.stats[k] += m.intAt(2 + k);
        h.spent += sum;
        pushSheet(s, out);
    }

    /** 1128 {I pet, H 2, H x 5} (AttributePanel, page 137 of the pet info 136): spends the pet's
     *  free points (property 37) on its five stats, answered by its full properties (1127 sub 9). */
    static void petPoints(Session s, Msg m, List<Msg> out) {
        Pet p = findPet(s, m.intAt(0));
        int sum = 0;
        for (int k = 0; k < 5; k++) sum += Math.max(0, m.intAt(2 + k));
        if (p == null || sum > p.points) { out.add(text(TEXT_NOTICE, p == null ? "宠物不存在" : "潜力点不足")); return; }
        for (int k = 0; k < 5; k++) {
            p.stats[k] += Math.max(0, m.intAt(2 + k));
            p.added[k] += Math.max(0, m.intAt(2 + k));
        }
        p.points -= sum;
        petView(new Msg(1127).b(9), p, out);
    }

    /** 1523 (MenuScreen, ConsumeListScreen): 2 {B key, I entry} binds a key to a menu entry,
     *  4 {B key} clears it (-1 when the row had none: nothing to clear), 3 {B key, I skill} and
     *  5 {B key} the same for skills. Answers every request with the bindings as
     *  GameState2.readShortcuts reads them: {B sub, B n, n x {B key, I entry}, B m, m x ...}. */
    static void shortcut(Session s, Msg m, List<Msg> out) {
        if (s.player == null) return;
        Sheet h = sheet(s.player);
        int sub = m.intAt(0), key = m.intAt(1);
        Map<Integer, Integer> map = sub == 2 || sub == 4 ? h.keys : h.skills;
        if (key < 0 || key > 11) log("   (no key " + key + " to change)");
        else if (sub == 2 || sub == 3) map.put(key, m.intAt(2));
        else map.remove(key);
        out.add(bindings(new Msg(1523).b(sub), s.player));
    }

    static Msg bindings(Msg m, Role r) {
        Sheet h = sheet(r);
        for (Map<Integer, Integer> map : List.of(h.keys, h.skills)) {
            m.b(map.size());
            map.forEach((k, v) -> m.b(k).i(v));
        }
        return m;
    }

    // ---- NPCs and their dialogs ------------------------------------------------------------

    // Every NPC's definition (ItemDefinition's sprite /300000.dat) and the category whose talk
    // request is 1161 {B 1, I npcId} (NetworkManager.handleMessage).
    static final int NPC_DEFINITION = 300000, NPC_CATEGORY_TALK = 151;
    // Dialog row kinds (MemberListPanel.handleMessage) and the entry of the input row.
    static final int ROW_TEXT = 1, ROW_OPTION = 2, ROW_INPUT = 3, ROW_END = 100, ENTRY_INPUT = 50;

    /** An NPC: where it stands, its greeting and its options; option k (entry k + 1) is answered
     *  with answers[k]. windows[k] is the window the option leads to (0 none), which the later
     *  windows' work opens; until then the answer is text. guest is the last name written down
     *  at an NPC whose input row asks for one. */
    static final class Npc {
        final int id, col, row;
        int stage;
        final String name, greeting, ask;
        final String[] options, answers;
        final int[] windows;
        String guest;

        Npc(int id, int col, int row, String name, String greeting, String ask, String[] options,
                String[] answers, int[] windows) {
            this.id = id; this.stage = START_STAGE; this.col = col; this.row = row; this.name = name;
            this.greeting = greeting; this.ask = ask; this.options = options; this.answers = answers;
            this.windows = windows;
        }
    }

    static final List<Npc> npcs = List.of(
            new Npc(10001, 5, 9, "向导", "欢迎来到新手村。", "请写下你的名字：",
                    new String[] {"打听消息", "留下名字", "称号"}, new String[] {"村里的商人和管理员都在北边和南边。", null, "看看你的称号吧。"}, new int[] {0, 0, 83}),
            new Npc(10002, 9, 3, "杂货商", "客官要买点什么？", null,
                    new String[] {"购买物品"}, new String[] {"货架还在整理，过些时候再来。"}, new int[] {7}),
            new Npc(10003, 13, 3, "仓库管理员", "东西放我这里最安全。", null,
                    new String[] {"存取物品"}, new String[] {"仓库正在清点，暂不存取。"}, new int[] {4}),
            new Npc(10004, 17, 3, "铁匠", "刀剑钝了就来找我。", null,
                    new String[] {"修理装备", "鉴定装备"}, new String[] {"炉火还没生起来，稍后再修。", "放入要鉴定的装备，鉴定费就是它的价钱。"}, new int[] {302, 11}),
            new Npc(10005, 9, 16, "宠物商人", "好宠物，好价钱。", null,
                    new String[] {"宠物图鉴", "购买宠物", "寄售宠物", "寄售物品"}, new String[] {"图鉴还在编写中。", "宠物还没运到。", "寄售的柜台还没搭好。", "放入要寄售的物品，写上价格。"}, new int[] {36, 71, 111, 70}),
            new Npc(10006, 13, 16, "宠物管理员", "宠物可以寄养在我这里。", null,
                    new String[] {"寄存宠物", "领回宠物", "宠物幻化", "宠物打造"}, new String[] {"宠物栏正在打扫。", "宠物栏正在打扫。",
                    "放入两只30级以上的宠物，副宠会融入主宠。", "放入一只30级以上的宠物和一本技能书。"}, new int[] {48, 48, 105, 105}),
            new Npc(10007, 17, 16, "任务使者", "有些事情要拜托你。", null,
                    new String[] {"领取任务"}, new String[] {"眼下还没有任务交给你。"}, new int[] {74}),
            new Npc(10008, 2, 14, "驿使", "有你的信，收好了。", null,
                    new String[] {"邮件"}, new String[] {"信都在这里。"}, new int[] {104}),
            new Npc(10009, 15, 8, "搜豆商人", "搜豆买卖，童叟无欺。", null,
                    new String[] {"购买搜豆", "出售搜豆"}, new String[] {"请看行情。", "请看行情。"}, new int[] {430, 430}),
            new Npc(10010, 10, 7, "帮派总管", "帮派的事都归我管。", null,
                    new String[] {"创建帮派", "申请入帮", "帮派告示", "帮派捐献"}, new String[] {"", "", "", ""}, new int[] {34, 34, 53, 53}),
            marketKeeper(),
            new Npc(10030, 14, 11, "工匠", "装备上的活计都可以交给我。", null, new String[] {"合成装备", "宝石摧毁", "分解装备", "强化装备", "镶嵌宝石", "精炼武器", "加固护甲"},
                    new String[] {"放入一件装备，再放入一件要合进去的。", "放入镶着宝石的装备。", "放入要分解的装备。", "放入装备和强化石。", "放入武器和宝石。",
                    "放入武器和精炼石。", "放入护甲和护甲片。"}, new int[] {103, 402, 39, 103, 103, 103, 103}));
    // The NPC each client is talking to (the choice 2032 does not name it).
    static final Map<Session, Npc> talking = new HashMap<>();

    /** 1002 of each NPC on the stage (PacketHandler.readActor kind 1). */
    static void npcsOn(int stage, List<Msg> out) {
        for (Npc n : npcs) {
            if (n.stage == stage) {
                out.add(new Msg(1002).b(1).i(n.id).i(NPC_DEFINITION).b(6).b(0).i(n.id).b(1).i(n.col)
                        .b(2).i(n.row).b(3).i(NPC_DEFINITION).b(4).i(NPC_CATEGORY_TALK).b(5).s(n.name));
            }
        }
    }

    static Msg row(Msg m, Npc n, int maxLen, int entry, int kind, String text) {
        m.v.set(0, (byte) ((Byte) m.v.get(0) + 1));
        return m.h(0).h(0).i(n == null ? 0 : n.id).h(maxLen).b(entry).b(kind).s(text).b(0);
    }

    /** 1161: the NPC's first page, its greeting and options. An NPC that is not on the player's
     *  stage still gets an answer (the client waits for one), a line saying nobody is there. */
    static void talk(Session s, Msg m, List<Msg> out) {
        Npc npc = null;
        for (Npc n : npcs) if (n.id == m.intAt(1) && s.player != null && n.stage == s.player.stageId) npc = n;
        Msg d = new Msg(2032).b(0);
        if (npc == null) {
            talking.remove(s);
            row(d, null, 0, 0, ROW_TEXT, "这里没有这个人。");
        } else {
            talking.put(s, npc);
            npcTasks(s, npc, out);
            row(d, npc, 0, 0, ROW_TEXT, npc.guest == null ? npc.greeting : npc.greeting + "上一位留名的是" + npc.guest + "。");
            for (int k = 0; k < npc.options.length; k++) row(d, npc, 0, k + 1, ROW_OPTION, npc.options[k]);
        }
        out.add(row(d, npc, 0, 0, ROW_END, ""));
    }

    /** An option that leads to a window is answered by the message that opens it: the shop (7)
     *  with its first page of goods, the storage (4) with the bag and storage rows under sub 30
     *  (as a take), the pet storage (48) with the role's pets under sub 3 (as a store, option
     *  寄存宠物) or the first page of its stored pets (领回宠物), the task (74) with the giver's next task. False for the other
     *  windows. */
    static boolean opens(Session s, Npc npc, int option, List<Msg> out) {
        switch (npc.windows[option]) {
            case 7: out.add(goodsPage(npc.id, 1, 4, 1)); return true;
            case 4: out.add(bag(s.player, 30)); return true;
            case 36: case 71: out.add(salePage(3, market, 1, SHOP_PAGE)); return true;
            case 111: out.add(salePage(9, salesOf(s.player), 1, 100)); return true;
            case 48: out.add(option == 0 ? petList(s.player, 3) : storedPets(s, 1, PET_PAGE)); return true;
            case 74: return offerTask(s, npc, out);
            default: return false;
        }
    }

    /** 2032: the choice in the open dialog. An option is answered with its text; an option with
     *  no text asks for a name (text row, input row); the input row's entry brings the typed text,
     *  which the NPC keeps and answers with (an empty one is asked for again). */
    static void choose(Session s, Msg m, List<Msg> out) {
        Npc npc = talking.get(s);
        int entry = m.intAt(4);
        String typed = m.strAt(6).trim();
        if (npc != null && entry >= 1 && entry <= npc.options.length && opens(s, npc, entry - 1, out)) return;
        Msg d = new Msg(2032).b(0);
        if (npc == null || (entry != ENTRY_INPUT && (entry < 1 || entry > npc.options.length))) {
            row(d, npc, 0, 0, ROW_TEXT, "没有这个选项。");
        } else if (entry == ENTRY_INPUT && !typed.isEmpty()) {
            npc.guest = typed;
            row(d, npc, 0, 0, ROW_TEXT, "记下了，" + typed + "！");
        } else if (entry == ENTRY_INPUT || npc.answers[entry - 1] == null) {
            row(d, npc, 0, 0, ROW_TEXT, npc.ask);
            row(d, npc, 8, ENTRY_INPUT, ROW_INPUT, "确定");
        } else {
            row(d, npc, 0, 0, ROW_TEXT, npc.name + "：" + npc.answers[entry - 1]);
        }
        out.add(row(d, npc, 0, 0, ROW_END, ""));
        if (npc != null && entry >= 1 && entry <= npc.options.length && npc.windows[entry - 1] == 83) out.add(titles(s.player));
        if (npc != null && entry >= 1 && entry <= npc.options.length && npc.windows[entry - 1] == 104) out.add(mailPage(s.player, 1));
        if (npc != null && entry >= 1 && entry <= npc.options.length && npc.windows[entry - 1] == 430) out.add(marketPage(s.player, entry == 1 ? 8 : 10, 1, MARKET_ROWS));
        if (npc != null && entry >= 1 && entry <= npc.options.length && npc.windows[entry - 1] == 205) setUpStall(s, out);
        if (npc != null && entry >= 1 && entry <= npc.options.length) workWindow(s, npc.windows[entry - 1], npc.options[entry - 1], out);
        if (npc != null && entry >= 1 && entry <= npc.options.length && npc.windows[entry - 1] == 105) out.add(new Msg(1050).b(0).h(105).b(npc.options[entry - 1].equals("宠物打造") ? 1 : 0));
    }

    // ---- bag: items, equipment, temporary bag ----------------------------------

    /** One item of a role, sent as the Item2 property list (key: tag, value): 0 id, 9 code
     *  (category code / 1e7 % 100; 1-12 equipment, whose slot is the category), 10 name,
     *  14 icon (cell of image 5XX1616), 24 bag 50/51/52, 26 slot (bag cell, or equipment slot
     *  when worn), 27 count, 11 flags (0x2 locked, 0x4 usable, 0x40 no drop, 0x80 precious),
     *  12 use (0x1 in battle, 0x2 outside, 0x4 by the player, 0x8 by its pet; 0x8 of the flags:
     *  on a pet too), 2 level, 8 price, 40 required level, 41 quality, 32/36 durability, 34 state (1 worn),
     *  35 bind, 42 unidentified, 43 status, 1 owner (the role; a pet's id for pet equipment),
     *  25 a gem's bonuses (none here; the tip of category 32 reads it), 28 kind (1 an unidentified
     *  piece, as 42 is 1; 30-32 pet equipment), 3/4/5 what identifying it takes
     *  (Item.need). */
    static final class Item {
        int id, code, icon, bag = 50, slot, count = 1, flags, price, dur, maxDur, worn, status, level = 1, use, kind, bonus;
        String name;

        Item(int code, String name, int icon, int slot, int count, int flags, int price) {
            this.id = nextItemId++; this.code = code; this.name = name; this.icon = icon;
            this.slot = slot; this.count = count; this.flags = flags; this.price = price;
        }

        int category() { return code / 10000000 % 100; }
        /** An unidentified piece (kind 1): the craft level, or the book level, that identifies it
         *  (3 and 40), for 4 体力 and 5 活力 (CraftPanel). */
        int need() { return level / 10 + 1; }
        boolean equipment() { return category() >= 1 && category() <= 12; }

        Msg write(Msg m, Role r) {
            return m.b(25).b(1).i(r.id).b(25).i(0).b(28).b(kind).b(3).h(need()).b(4).h(5 * level).b(5).h(3 * level).b(0).i(id).b(9).i(code).b(10).s(name).b(14).i(icon).b(24).b(bag).b(26).h(slot)
                    .b(27).i(count).b(11).h(flags).b(12).h(use).b(2).h(level).b(8).i(price).b(40).h(kind == 1 ? need() : 1).b(41).h(0)
                    .b(32).h(dur).b(36).h(maxDur).b(34).b(worn).b(35).b(0).b(42).b(kind == 1 ? 1 : 0).b(43).b(status);
        }
    }

    static final int[] BAG_SIZES = {36, 12, 6};
    static final Map<Integer, List<Item>> items = new HashMap<>();
    static int nextItemId = 1;

    /** A role's items; a new role gets a usable stack, a weapon, worn armour, a stack of ore, a
     *  locked item and one in the temporary bag 52. */
    static List<Item> itemsOf(Role r) {
        return items.computeIfAbsent(r.id, k -> {
            List<Item> l = new ArrayList<>();
            Item potion = new Item(331000010, "金创药", 3000, 0, 5, 0xC, 10);
            potion.use = 0xF;
            l.add(potion);
            Item sword = new Item(100000000, "青铜剑", 3001, 1, 1, 0, 100);
            sword.maxDur = 50;
            sword.dur = 35;
            sword.status = 1;
            l.add(sword);
            Item armour = new Item(30000000, "布衣", 3002, 3, 1, 0, 60);
            armour.dur = armour.maxDur = 40;
            armour.worn = armour.status = 1;
            l.add(armour);
            l.add(new Item(340000000, "铁矿石", 3003, 2, 20, 0x40, 5));
            l.add(new Item(350000000, "师门信物", 3004, 3, 1, 0x2, 0));
            Item box = new Item(331000020, "神秘礼盒", 3005, 0, 1, 0x4, 0);
            box.bag = 52;
            l.add(box);
            // one of each item whose use opens a window (cells 5-9; the pets' spare piece takes 4)
            l.add(new Item(331302100, "鉴定书", 3004, 5, 1, 0x4, 50));
            l.add(new Item(321305000, "修炼丹", 3000, 6, 2, 0x4, 30));
            l.add(new Item(331620000, "好友传送符", 3005, 7, 1, 0x4, 40));
            l.add(new Item(331630001, "飞行旗", 3005, 8, 1, 0x4, 40));
            l.add(new Item(250001000, "修理锤", 3003, 9, 2, 0x4, 20));
            // two unidentified pieces (a level 12 one needs level 2 to identify) and what the crafts
            // of the repair window take: a material and a scroll of each craft (cells 10-15)
            for (int j = 0; j < 2; j++) {
                Item piece = new Item(j == 0 ? 100000100 : 30000100, j == 0 ? "玄铁剑" : "皮甲", 3001 + j, 10 + j, 1, 0, 30 + 50 * j);
                piece.kind = 1;
                piece.level = 5 + 7 * j;
                piece.dur = piece.maxDur = 60;
                l.add(piece);
            }
            l.add(new Item(MATERIAL, "精铁", 3003, 12, 3, 0, 10));
            int cell = 13;
            for (Product p : PRODUCTS) l.add(new Item(p.scroll(), p.scrollName(), 3004, cell++, 1, 0, 20));
            // two of a recipe, to learn (使用) and to record (记录) (cell 24)
            l.add(new Item(331600001, "青铜剑图谱", 3004, 24, 2, 0x4, 50));
            // one material of each of EquipWindow 103's tags 0-3 (equipWork)
            for (int j = 0; j < 4; j++) l.add(new Item(WORK_MATERIALS[j][0], WORK_MATERIAL_NAMES[j], 3003, 16 + j, 1, 0, 20));
            // items used on something (cells 20-23): horse fodder (the horse window's 喂食), pet
            // food and the pet points reset (the pet list's 使用), the player's points reset
            l.add(new Item(240000001, "草料", 3003, 20, 3, 0, 10));
            l.add(new Item(PET_FOOD, "宠物口粮", 3000, 21, 3, 0x8, 10));
            l.add(new Item(321315001, "宠物洗点丹", 3000, 22, 1, 0x8, 100));
            l.add(new Item(321323001, "洗点丹", 3000, 23, 1, 0x4, 100));
            return l;
        });
    }

    // ---- titles (window 83) --------------------------------------------------------

    static final String[] TITLES = {"新手", "冒险者"};
    static final String[] TITLE_TEXTS = {"刚来到新手村的人。", "走出过村子的人。"};
    /** The title each role wears: its 1-based number in TITLES, 0 for none. */
    static final Map<Integer, Integer> worn = new HashMap<>();

    /** Player property 23: the title the role wears (Format.getTag), "" for none. */
    static String titleOf(Role r) {
        int t = worn.getOrDefault(r.id, 0);
        return t == 0 ? "" : TITLES[t - 1];
    }

    /** 1133 {B 1, I worn, B n, n x {I id, S name}}: the role's titles (ItemSelectScreen), sent
     *  for the guide's option 称号. */
    static Msg titles(Role r) {
        Msg m = new Msg(1133).b(1).i(worn.getOrDefault(r.id, 0)).b(TITLES.length);
        for (int k = 0; k < TITLES.length; k++) m.i(k + 1).s(TITLES[k]);
        return m;
    }

    /** 1133 {B 2, I id}: a title's text {B 2, I id, S text}; {B 3, I id | B 0}: wears the title
     *  (0 none), answered by {B 3, I id} and the player's properties (1090, property 23). */
    static void title(Session s, Msg m, List<Msg> out) {
        int id = m.intAt(1);
        if (s.player == null || id < 0 || id > TITLES.length || m.intAt(0) == 2 && id == 0) {
            out.add(text(TEXT_NOTICE, "没有这个称号"));
        } else if (m.intAt(0) == 2) {
            out.add(new Msg(1133).b(2).i(id).s(TITLE_TEXTS[id - 1]));
        } else if (m.intAt(0) == 3) {
            worn.put(s.player.id, id);
            out.add(new Msg(1133).b(3).i(id));
            pushSheet(s, out);
        }
    }

    static Item findItem(Role r, int id) {
        for (Item it : itemsOf(r)) if (it.id == id) return it;
        return null;
    }

    /** First free cell of bag 50, -1 when it is full. */
    static int freeSlot(Role r) {
        for (int k = 0; k < bagSize(r); k++) {
            boolean used = false;
            for (Item it : itemsOf(r)) used |= it.worn == 0 && it.bag == 50 && it.slot == k;
            if (!used) return k;
        }
        return -1;
    }

    // ---- bag 扩充 and recipes (page 201) -------------------------------------------

    /** Bag 50's capacity of each role that has enlarged it (BAG_SIZES[0] before). Each 扩充 adds
     *  a row of the page's grid (BAG_ROW cells) for BAG_PRICE silver times the rows bought so far
     *  plus one, up to BAG_MOST cells (the bag message sends a capacity as a byte). */
    static final int BAG_ROW = 6, BAG_PRICE = 500, BAG_MOST = 60;
    static final Map<Integer, Integer> bagSizes = new HashMap<>();

    static int bagSize(Role r) { return bagSizes.getOrDefault(r.id, BAG_SIZES[0]); }

    /** 1009 {H 65} (page 201's 扩充): enlarges bag 50 by a row, paid from the silver (56, which
     *  the page shows); answered by 1090, the bag (its new capacity) and a text, refused with a
     *  text when the silver is short or the bag is at its most. */
    static void enlarge(Session s, List<Msg> out) {
        Role r = s.player;
        int size = bagSize(r), price = BAG_PRICE * ((size - BAG_SIZES[0]) / BAG_ROW + 1);
        if (size + BAG_ROW > BAG_MOST) { out.add(text(TEXT_NOTICE, "背包已扩充到最大")); return; }
        if (sheet(r).silver < price) { out.add(text(TEXT_NOTICE, "银两不足，扩充背包需要" + price + "两")); return; }
        sheet(r).silver -= price;
        bagSizes.put(r.id, size + BAG_ROW);
        pushSheet(s, out);
        worked(s, 65, "背包扩充到" + (size + BAG_ROW) + "格，花费" + price + "两", out);
    }

    /** The recipes (Item2.isRecipe: codes 331600000-331609999) each role has learnt (使用) and
     *  recorded (记录), by name; the craft 制造装备 makes equipment by them. */
    static final Map<Integer, Set<String>> learntRecipes = new HashMap<>(), recordedRecipes = new HashMap<>();

    /** 1009 {H 151, I item} learns the recipe, {H 150, I item} records it: the item is used up,
     *  answered by the bag and a text with the recipes the role has learnt (recorded); refused
     *  with a text for an item that is no recipe or a recipe learnt (recorded) already. */
    static void recipe(Session s, Item it, int sub, List<Msg> out) {
        Set<String> l = (sub == 151 ? learntRecipes : recordedRecipes).computeIfAbsent(s.player.id, k -> new LinkedHashSet<>());
        String verb = sub == 151 ? "学会" : "记录";
        if (it.code / 10000 != 33160) { out.add(text(TEXT_NOTICE, "这不是图谱")); return; }
        if (!l.add(it.name)) { out.add(text(TEXT_NOTICE, "已经" + verb + "过" + it.name)); return; }
        if (--it.count <= 0) itemsOf(s.player).remove(it);
        worked(s, sub, "已" + verb + "图谱：" + String.join("、", l), out);
    }

    /** 1009 {H sub, B capacity of bags 50, 51, 52, B n, n x item}: the whole bag and the worn
     *  items (PacketHandler.readBag). Sent after entering and as the answer to each item action. */
    static Msg bag(Role r, int sub) {
        Msg m = new Msg(1009).h(sub).b(bagSize(r)).b(BAG_SIZES[1]).b(BAG_SIZES[2]).b(itemsOf(r).size());
        for (Item it : itemsOf(r)) it.write(m, r);
        return m;
    }

    /** 1009 {H sub, ...}: 3 drop {I id, I count}, 4 use {I id, I target}, 5 equip {I id},
     *  6 unequip {I id}, 28 move {I id, I other, H 50, I to, H from}, 56 sort {B 50},
     *  141 take out of the temporary bag {I id}; 65 扩充 (enlarge), 150/151 a recipe (recipe).
     *  Answered by the bag, or a 2023 text when refused. */
    static void item(Session s, Msg m, List<Msg> out) {
        Role r = s.player;
        if (r == null) { out.add(text(TEXT_NOTICE, "请先进入游戏")); return; }
        int sub = m.intAt(0);
        if (sub == 65) { enlarge(s, out); return; }
        Item it = sub == 56 ? null : findItem(r, m.intAt(1));
        if (it == null && sub != 56) { out.add(text(TEXT_NOTICE, "物品不存在")); return; }
        if (sub == 150 || sub == 151) { recipe(s, it, sub, out); return; }
        String refused = null;
        switch (sub) {
            case 3:
                if ((it.flags & 0x40) != 0) refused = "此物品不可丢弃";
                else if ((it.count -= Math.max(1, Math.min(m.intAt(2), it.count))) <= 0) itemsOf(r).remove(it);
                break;
            case 4:
                refused = useOn(s, it, m.intAt(2), out);
                break;
            case 5: {
                if (!it.equipment() || it.worn == 1) { refused = "该物品不能装备"; break; }
                int from = it.slot;
                for (Item o : itemsOf(r)) {
                    if (o.worn == 1 && o.slot == it.category()) { o.worn = 0; o.slot = from; }
                }
                it.worn = 1;
                it.slot = it.category();
                break;
            }
            case 6: {
                int free = freeSlot(r);
                if (it.worn != 1) refused = "该物品没有装备";
                else if (free < 0) refused = "背包已满";
                else { it.worn = 0; it.slot = free; }
                break;
            }
            case 28: {
                Item other = findItem(r, m.intAt(2));
                if (it.worn == 1 || other != null && other.worn == 1) { refused = "不能移动"; break; }
                int to = m.intAt(4), from = m.intAt(5);
                if (to < 0 || to >= bagSize(r)) { refused = "不能移动到该位置"; break; }
                it.slot = to;
                if (other != null) other.slot = from;
                break;
            }
            case 56: {
                List<Item> bag = new ArrayList<>();
                for (Item o : itemsOf(r)) if (o.worn == 0 && o.bag == 50) bag.add(o);
                bag.sort(Comparator.comparingInt((Item o) -> o.code));
                for (int k = 0; k < bag.size(); k++) bag.get(k).slot = k;
                break;
            }
            case 141: {
                int free = freeSlot(r);
                if (it.bag != 52) refused = "物品不在临时背包";
                else if (free < 0) refused = "背包已满";
                else { it.bag = 50; it.slot = free; }
                break;
            }
            default:
                refused = "暂不支持该操作";
        }
        out.add(refused != null ? text(TEXT_NOTICE, refused) : bag(r, sub));
    }

    static final int PET_FOOD = 331000030;

    /** 1009 {H 4, I item, I target}: horse fodder (24000xxxx, HorseScreen's 喂食) on a horse raises
     *  its satiety and affection (1131 sub 6); an item for pets (flag 0x8, the pet list's 使用) on
     *  a pet: the pet points reset (321315xxx) gives back the points spent on its stats, pet food
     *  lengthens its lifespan, another heals it (the pets, 1130 sub 9); the player's points reset
     *  (321323000-099, the bag's 使用 after its confirm) gives back the spent stat points (1090);
     *  other usable items (flag 0x4) are used up. One is taken; returns a refusal, or null. */
    static String useOn(Session s, Item it, int target, List<Msg> out) {
        Role r = s.player;
        Horse h = null;
        for (Horse o : horses(r)) if (o.id == target) h = o;
        Pet p = findPet(s, target);
        Sheet sh = sheet(r);
        if (it.code / 10000 == 24000) {
            if (h == null) return "坐骑不存在";
            if (h.satiety >= 100) return h.name + "已经吃饱了";
            h.satiety = Math.min(100, h.satiety + 15);
            h.affection = Math.min(100, h.affection + 5);
            out.add(horseFields(h, 5, 6));
        } else if ((it.flags & 0x8) != 0 && p != null) {
            int added = 0;
            for (int k = 0; k < 5; k++) added += p.added[k];
            if (it.code / 1000 == 321315 && added == 0) return p.name + "没有已分配的属性点";
            for (int k = 0; k < 5 && it.code / 1000 == 321315; k++) {
                p.stats[k] -= p.added[k];
                p.added[k] = 0;
            }
            p.points += it.code / 1000 == 321315 ? added : 0;
            p.life += it.code == PET_FOOD ? 50 : 0;
            p.hp = Math.min(p.maxHp(), p.hp + (it.code == PET_FOOD ? 0 : 50));
            out.add(petList(r, 9));
        } else if (it.code / 100 == 3213230) {
            if (sh.spent == 0) return "没有已分配的属性点";
            Arrays.fill(sh.stats, 10);   // a new role's
            sh.spent = 0;
            pushSheet(s, out);
        } else if ((it.flags & 0x4) == 0) return "该物品不能使用";
        if (--it.count <= 0) itemsOf(r).remove(it);
        return null;
    }

    static final int USE_LIMIT = 10;
    static final Set<Integer> USE_ACTIONS = Set.of(50, 51, 152, 157);

    /** The windows the bag's 使用 opens (1009): {H 50, I code, I target} (ItemUsePanel) asks how
     *  often the item of that code was used today, answered by a text; {H 51, I code, I target}
     *  uses one, up to USE_LIMIT a day (player properties 70 and 71), answered by 1090 and the bag;
     *  {H 152, I charm, I friend} (FriendScreen) uses a transfer charm to go to the friend, who
     *  must be in the game; {H 157, I piece, I tool} (RepairScreen) uses a repair tool on a piece
     *  of the bag, its durability full again. Refusals are texts. */
    static void useIn(Session s, Msg m, List<Msg> out) {
        Role r = s.player;
        int sub = m.intAt(0);
        Item it = null;
        for (Item o : r == null ? List.<Item>of() : itemsOf(r)) if (sub > 51 ? o.id == m.intAt(sub == 157 ? 2 : 1) : o.code == m.intAt(1) && o.bag == 50) it = o;
        boolean fits = it != null && (sub == 152 ? it.code / 10000 == 33162 : it.code / 1000 == (sub == 157 ? 250001 : 321305));
        Session friend = sub == 152 ? online(m.intAt(2)) : null;
        Item piece = sub == 157 ? piece(s, m.intAt(1)) : null;
        String refused = !fits ? "无对应物品，请检查背包！"
                : sub == 51 && sheet(r).usedToday >= USE_LIMIT ? "今日使用次数已达到" + USE_LIMIT + "次，请改日再用！"
                : sub == 152 && (friend == null || !friendsOf.getOrDefault(r.id, List.of()).contains(friend.player.id)) ? "好友不在线"
                : sub == 157 && (piece == null || piece.maxDur == 0) ? "这件物品不能修理"
                : sub == 157 && piece.dur == piece.maxDur ? piece.name + "不需要修理" : null;
        if (refused != null) { out.add(text(TEXT_NOTICE, refused)); return; }
        if (sub == 50) { out.add(text(TEXT_NOTICE, it.name + "：今日已使用" + sheet(r).usedToday + "/" + USE_LIMIT + "次")); return; }
        if (--it.count <= 0) itemsOf(r).remove(it);
        if (sub == 51) {
            sheet(r).usedToday++;
            pushSheet(s, out);
            worked(s, 51, "使用了" + it.name + "，今日已使用" + sheet(r).usedToday + "/" + USE_LIMIT + "次", out);
        } else if (sub == 152) {
            out.add(bag(r, 152));
            Role f = friend.player;
            teleport(s, f.stageId, f.col, f.row, out);
            out.add(text(TEXT_NOTICE, "已传送到" + f.name + "身边"));
        } else {
            piece.dur = piece.maxDur;
            worked(s, 157, piece.name + "耐久" + piece.dur + "/" + piece.maxDur + "，" + it.name + "剩" + it.count + "个", out);
        }
    }

    /** 1032 {B 1, I id}: the role's own item, described in a 2023 text (from the storage 4 the
     *  id is the item's code, StoragePanel's getBank, as its 存放/提取 send it); {B 2, I code}
     *  (查看 in the shop 7) the goods of that code; {B 3, I item, I owner} another role's item (a
     *  stall's goods, a trade offer, the player view's equipment; chat links send {I owner, I item}:
     *  both orders are looked up); {B 9, I pet} a pet on sale in the pet shop 71; {B 10, I task,
     *  B 0|1, B row} a task's reward item (0) or choice (1). */
    static void view(Session s, Msg m, List<Msg> out) {
        int sub = m.intAt(0);
        for (Goods g : sub == 2 ? GOODS : List.<Goods>of()) {
            if (g.code == m.intAt(1)) { out.add(text(TEXT_NOTICE, g.name + " 价格" + g.price + (g.code / 10000000 % 100 > 12 ? "" : " 耐久50/50"))); return; }
        }
        for (Sale sale : sub == 9 ? market : List.<Sale>of()) {
            if (sale.pet.id == m.intAt(1)) { out.add(text(TEXT_NOTICE, sale.pet.name + " 等级" + sale.pet.level + " 价格" + sale.price + " 卖家" + (sale.seller == null ? "宠物商人" : sale.seller.name))); return; }
        }
        Task t = sub == 10 ? task(m.intAt(1)) : null;
        Reward[] rewards = t == null ? new Reward[0] : m.intAt(2) == 0 ? t.items : t.choices;
        if (t != null && m.intAt(3) >= 0 && m.intAt(3) < rewards.length) {
            Reward w = rewards[m.intAt(3)];
            out.add(text(TEXT_NOTICE, w.name() + " 数量" + w.count() + (w.code() / 10000000 % 100 > 12 ? "" : " 耐久50/50")));
            return;
        }
        Item it = s.player == null || sub != 1 ? null : findItem(s.player, m.intAt(1));
        for (Item o : s.player == null || sub != 1 || it != null ? List.<Item>of() : itemsOf(s.player)) if (it == null && o.code == m.intAt(1)) it = o;
        for (Mail x : s.player == null || sub != 1 || it != null ? List.<Mail>of() : mailOf(s.player)) if (x.item != null && x.item.id == m.intAt(1)) it = x.item;
        if (sub == 3 && (it = heldBy(m.intAt(2), m.intAt(1))) == null) it = heldBy(m.intAt(1), m.intAt(2));
        for (List<Item> offer : sub == 3 && it == null && trades.containsKey(s) ? trades.get(s).goods : List.<List<Item>>of())
            for (Item o : offer) if (o.id == m.intAt(1)) it = o;
        if (it == null) { out.add(text(TEXT_NOTICE, sub == 9 ? "宠物不存在" : "物品不存在")); return; }
        out.add(text(TEXT_NOTICE, it.name + " 数量" + it.count + " 价格" + it.price
                + (it.maxDur > 0 ? " 耐久" + it.dur + "/" + it.maxDur : "") + (it.worn == 1 ? " 已装备" : "")
                + (it.kind == 1 ? " 未鉴定" : it.bonus > 0 ? (it.category() == 10 ? " 攻击+" : " 防御+") + it.bonus : "")));
    }

    /** The item of that id among the role's (its bag, stall goods and worn equipment), null when there is none. */
    static Item heldBy(int owner, int id) {
        for (Item it : items.getOrDefault(owner, List.of())) if (it.id == id) return it;
        return null;
    }

    // ---- trade (window 20) ----------------------------------------------------------

    /** A trade between two clients: side 0 asked, side 1 accepted. Each side's offer (silver,
     *  items of bag 50) counts once it is locked; the goods move when both have confirmed. */
    static final class Trade {
        final Session[] side = new Session[2];
        final int[] silver = new int[2];
        final List<List<Item>> goods = List.of(new ArrayList<>(), new ArrayList<>());
        final boolean[] locked = new boolean[2], confirmed = new boolean[2];
        final Pet[] pet = new Pet[2];

        int sideOf(Session s) { return side[0] == s ? 0 : 1; }
    }

    static final Map<Session, Trade> trades = new HashMap<>();
    /** Who asked whom: the asked client -> the asking one. */
    static final Map<Session, Session> tradeAsks = new HashMap<>();

    static Session online(int roleId) {
        for (Session o : sessions) if (o.player != null && o.player.id == roleId) return o;
        return null;
    }

    /** 1056 (TradeScreen, GameScene): 1 {I target, B kind} asks the target, which gets {B 1, I asker,
     *  B kind, S name}; 2 {I asker, B kind} accepts: both get {B 2, I partner, B kind} (window 20);
     *  3 refuses (a text to the asker); 6 {I silver} and 9 {6 x I item} (8 {I pet}, in a pet trade)
     *  lock the offer, which the partner gets as {B 9, I silver, B n, n x item}; 10 confirms: when
     *  both have, the items and silver change hands and both get {B 11}, the bag (1009) and 1090;
     *  4 cancels: both get {B 4} and their bag. A refused offer cancels the trade. */
    static void trade(Session s, Msg m, List<Msg> out) {
        int sub = m.intAt(0);
        Trade t = trades.get(s);
        if (s.player == null) return;
        if (sub == 1) {
            Session o = online(m.intAt(1));
            if (o == null || o == s) out.add(text(TEXT_NOTICE, "对方不在线"));
            else if (t != null || trades.containsKey(o)) out.add(text(TEXT_NOTICE, "对方正在交易中"));
            else {
                tradeAsks.put(o, s);
                push(o, new Msg(1056).b(1).i(s.player.id).b(m.intAt(2)).s(s.player.name));
                out.add(text(TEXT_NOTICE, "已向" + o.player.name + "发出交易请求"));
            }
        } else if (sub == 2 || sub == 3) {
            Session o = tradeAsks.remove(s);
            if (o == null || o.player == null || o.player.id != m.intAt(1) || trades.containsKey(o)) {
                out.add(text(TEXT_NOTICE, "交易请求已失效"));
            } else if (sub == 3) {
                push(o, text(TEXT_NOTICE, s.player.name + "拒绝了交易"));
            } else {
                t = new Trade();
                t.side[0] = o;
                t.side[1] = s;
                trades.put(o, t);
                trades.put(s, t);
                push(o, new Msg(1056).b(2).i(s.player.id).b(m.intAt(2)));
                out.add(new Msg(1056).b(2).i(o.player.id).b(m.intAt(2)));
            }
        } else if (t == null) {
            out.add(text(TEXT_NOTICE, "没有进行中的交易"));
        } else if (sub == 4) {
            endTrade(t, s, 4, out);
        } else if (sub == 6) {
            t.silver[t.sideOf(s)] = m.intAt(1);
        } else if (sub == 8 || sub == 9) {
            lockOffer(t, s, m, out);
        } else if (sub == 10) {
            int me = t.sideOf(s);
            if (!t.locked[0] || !t.locked[1]) { out.add(text(TEXT_NOTICE, "双方锁定后才能确定交易")); return; }
            t.confirmed[me] = true;
            if (!t.confirmed[1 - me]) { push(t.side[1 - me], text(TEXT_NOTICE, s.player.name + "已确定交易")); return; }
            for (int k = 0; k < 2; k++) {
                Role from = t.side[k].player, to = t.side[1 - k].player;
                sheet(from).silver -= t.silver[k];
                sheet(to).silver += t.silver[k];
                for (Item it : t.goods.get(k)) {
                    itemsOf(from).remove(it);
                    it.slot = freeSlot(to);
                    itemsOf(to).add(it);
                }
                if (t.pet[k] != null && pets(from).remove(t.pet[k])) pets(to).add(t.pet[k]);
            }
            endTrade(t, s, 11, out);
        }
    }

    /** 6 then 9 (or 8): the offer, checked against the role's silver and bag; its items go to
     *  the partner as Item property lists. */
    static void lockOffer(Trade t, Session s, Msg m, List<Msg> out) {
        int me = t.sideOf(s);
        Role r = s.player, other = t.side[1 - me].player;
        List<Item> goods = t.goods.get(me);
        goods.clear();
        // 8 {I pet}: a pet of the role that is not out to fight (0 none)
        t.pet[me] = m.intAt(0) == 8 ? findPet(s, m.intAt(1)) : null;
        if (m.intAt(0) == 8 && m.intAt(1) != 0 && (t.pet[me] == null || t.pet[me].state == 1)) {
            endTrade(t, s, 4, out);
            out.add(text(TEXT_NOTICE, "该宠物不能交易"));
            return;
        }
        for (int k = 1; m.intAt(0) == 9 && k <= 6; k++) {
            Item it = m.intAt(k) == 0 ? null : findItem(r, m.intAt(k));
            if (it != null && it.bag == 50 && it.worn == 0 && (it.flags & 0x2) == 0 && !goods.contains(it)) goods.add(it);
            else if (m.intAt(k) != 0) { endTrade(t, s, 4, out); out.add(text(TEXT_NOTICE, "该物品不能交易")); return; }
        }
        long free = bagSize(other) - itemsOf(other).stream().filter(o -> o.bag == 50 && o.worn == 0).count();
        if (t.silver[me] < 0 || t.silver[me] > sheet(r).silver || goods.size() > free) {
            endTrade(t, s, 4, out);
            out.add(text(TEXT_NOTICE, goods.size() > free ? "对方背包已满" : "银两不足"));
            return;
        }
        t.locked[me] = true;
        Msg offer = new Msg(1056).b(9).i(t.silver[me]).b(goods.size());
        for (Item it : goods) it.write(offer, r);
        // a pet offer (8) goes on with the pet's properties, an empty list for none
        if (m.intAt(0) == 8) {
            if (t.pet[me] != null) petProperties(offer, r, t.pet[me], false);
            else offer.b(0);
        }
        push(t.side[1 - me], offer);
    }

    /** Ends the trade for both: {B 4} cancelled or {B 11} done, then each one's bag and sheet. */
    static void endTrade(Trade t, Session s, int how, List<Msg> out) {
        for (Session o : t.side) {
            trades.remove(o);
            List<Msg> to = new ArrayList<>();
            to.add(new Msg(1056).b(how));
            to.add(bag(o.player, 0));
            to.add(playerProperties(new Msg(1090).b(0), o.player));
            if (how == 4 && o != s) to.add(text(TEXT_NOTICE, s.player.name + "取消了交易"));
            if (how == 11) to.add(text(TEXT_NOTICE, "交易成功"));
            if (how == 11 && (t.pet[0] != null || t.pet[1] != null)) to.add(petList(o.player, 0));
            for (Msg x : to) if (o == s) out.add(x); else push(o, x);
        }
    }

    // ---- shop (window 7) ----------------------------------------------------------

    /** Goods of a shop: the NPC that sells them (MALL the system dial's mall), the tab (1-4),
     *  the item code, icon, name, price in silver and the Item flags it gets in the bag. */
    static final class Goods {
        final int shop, tab, code, icon, price, flags;
        final String name;

        Goods(int shop, int tab, int code, int icon, String name, int price, int flags) {
            this.shop = shop; this.tab = tab; this.code = code; this.icon = icon; this.name = name;
            this.price = price; this.flags = flags;
        }
    }

    static final int MALL = 1000, SHOPKEEPER = 10002;
    static final List<Goods> GOODS = List.of(
            new Goods(SHOPKEEPER, 1, 331000010, 3000, "金创药", 10, 0x4),
            new Goods(SHOPKEEPER, 1, 331000040, 3005, "回神丹", 20, 0x4),
            new Goods(SHOPKEEPER, 1, 331000050, 3000, "大金创药", 40, 0x4),
            new Goods(SHOPKEEPER, 1, 331000060, 3005, "大回神丹", 80, 0x4),
            new Goods(SHOPKEEPER, 1, 331000070, 3000, "还魂丹", 300, 0x4),
            new Goods(SHOPKEEPER, 2, 100000000, 3001, "青铜剑", 100, 0),
            new Goods(SHOPKEEPER, 2, 100000010, 3001, "铁剑", 600, 0),
            new Goods(SHOPKEEPER, 3, 30000000, 3002, "布衣", 60, 0),
            new Goods(SHOPKEEPER, 4, 340000000, 3003, "铁矿石", 5, 0x40),
            new Goods(SHOPKEEPER, 4, 190100000, 3004, "技能书", 100, 0x4),
            new Goods(MALL, 1, 331630000, 3004, "飞行符", 50, 0x4),
            new Goods(MALL, 1, 331000080, 3005, "九转丹", 500, 0x4));

    static Goods goods(int shop, int code) {
        for (Goods g : GOODS) if (g.shop == shop && g.code == code) return g;
        return null;
    }

    /** 1033 {I npc, B 7, H page, H per page, B tab} a page of goods (tab 0, none picked yet, is
     *  the first): {B 7, I npc, B n, H page, H pages, B tab, B 0 silver shop, n x {I icon, I code,
     *  S name, B kind, H level, H price, H stock, H most, H slot, H durability, H weight}}
     *  (ShopPanel.handleMessage). {I npc, B 1, I code, H count} buys, {I npc, B 2, I id, H 1}
     *  sells an item of the bag for half its price; both are answered by the player's silver
     *  (1090) and the bag (1009), or refused with a 2023 text. */
    static void shop(Session s, Msg m, List<Msg> out) {
        Role r = s.player;
        int npc = m.intAt(0), sub = m.intAt(1);
        if (r == null || npc != MALL && npc != SHOPKEEPER) { out.add(text(TEXT_NOTICE, "这里没有商店")); return; }
        if (sub == 7) { out.add(goodsPage(npc, m.intAt(2), m.intAt(3), Math.max(1, m.intAt(4)))); return; }
        Sheet h = sheet(r);
        String refused = null;
        if (sub == 1) {
            Goods g = goods(npc, m.intAt(2));
            int count = m.intAt(3);
            boolean stacks = g != null && g.code / 10000000 % 100 > 12;
            Item same = null;
            for (Item it : itemsOf(r)) if (stacks && it.code == m.intAt(2) && it.bag == 50 && it.worn == 0) same = it;
            int free = bagSize(r) - bagCount(r);
            if (g == null) refused = "没有这件商品";
            else if (count < 1 || count > 999) refused = "购买数量不对";
            else if ((long) g.price * count > h.silver) refused = "银两不足，买不起" + count + "个" + g.name;
            else if (same == null && free < (stacks ? 1 : count)) refused = "背包已满";
            else {
                h.silver -= g.price * count;
                if (same != null) same.count += count;
                for (int k = 0; same == null && k < (stacks ? 1 : count); k++) {
                    Item it = new Item(g.code, g.name, g.icon, freeSlot(r), stacks ? count : 1, g.flags, g.price);
                    it.dur = it.maxDur = stacks ? 0 : 50;
                    itemsOf(r).add(it);
                }
            }
        } else if (sub == 2) {
            Item it = findItem(r, m.intAt(2));
            if (it == null || it.worn == 1 || it.bag != 50) refused = "物品不存在";
            else if (it.price <= 0) refused = "此物品不可出售";
            else {
                h.silver += Math.max(1, it.price * it.count / 2);
                itemsOf(r).remove(it);
            }
        } else refused = "暂不支持该操作";
        if (refused != null) { out.add(text(TEXT_NOTICE, refused)); return; }
        pushSheet(s, out);
        out.add(bag(r, 0));
    }

    /** Items in bag 50 (not worn). */
    static int bagCount(Role r) {
        int n = 0;
        for (Item it : itemsOf(r)) if (it.worn == 0 && it.bag == 50) n++;
        return n;
    }

    static Msg goodsPage(int npc, int page, int perPage, int tab) {
        List<Goods> l = new ArrayList<>();
        for (Goods g : GOODS) if (g.shop == npc && g.tab == tab) l.add(g);
        perPage = Math.max(1, perPage);
        int pages = Math.max(1, (l.size() + perPage - 1) / perPage), from = Math.max(0, (page - 1) * perPage);
        List<Goods> shown = l.subList(Math.min(from, l.size()), Math.min(from + perPage, l.size()));
        Msg r = new Msg(1033).b(7).i(npc).b(shown.size()).h(page).h(pages).b(tab).b(0);
        for (Goods g : shown) {
            r.i(g.icon).i(g.code).s(g.name).b(0).h(1).h(g.price).h(999).h(999).h(0).h(g.code / 10000000 % 100 > 12 ? 0 : 50).h(1);
        }
        return r;
    }

    // ---- market (window 430): bean orders --------------------------------------------

    /** A standing order for bags of beans (100 beans a bag) at a price in silver a bag: a sell
     *  order holds its beans, a buy order its silver, from placing until it is taken or taken
     *  down. Owner 0 is the market's own. */
    static final class Order {
        final int id = nextOrderId++, owner, bags, price;
        final boolean selling;

        Order(int owner, boolean selling, int bags, int price) {
            this.owner = owner; this.selling = selling; this.bags = bags; this.price = price;
        }
    }

    static final int BEANS_A_BAG = 100, ORDER_FEE = 50000, ORDER_HOURS = 24, MARKET_ROWS = 4;
    static int nextOrderId = 1;
    static final List<Order> orders = new ArrayList<>();
    static {
        for (int k = 1; k <= 6; k++) orders.add(new Order(0, true, 1 + k % 3, 10000 * (k + 1)));
        for (int k = 1; k <= 3; k++) orders.add(new Order(0, false, k, 10000 * k));
    }

    /** Pays from the silver, then from the stored silver (the client checks 56 + 57). */
    static boolean pay(Role r, int cost) {
        Sheet h = sheet(r);
        if (cost < 0 || h.silver + h.stored < cost) return false;
        int fromSilver = Math.min(cost, h.silver);
        h.silver -= fromSilver;
        h.stored -= cost - fromSilver;
        return true;
    }

    /** {B 8 (sell orders) | B 10 (buy orders), B pages, B page, B n, n x {I id, I bags, I price a
     *  bag}}: one page of the others' orders, for BeanTradeScreen. */
    static Msg marketPage(Role r, int sub, int page, int rows) {
        List<Order> l = new ArrayList<>();
        for (Order o : orders) if (o.selling == (sub == 8) && o.owner != r.id) l.add(o);
        rows = Math.max(1, rows);
        int pages = Math.max(1, (l.size() + rows - 1) / rows);
        page = Math.max(1, Math.min(page, pages));
        List<Order> shown = l.subList((page - 1) * rows, Math.min(l.size(), page * rows));
        Msg m = new Msg(1091).b(sub).b(pages).b(page).b(shown.size());
        for (Order o : shown) m.i(o.id).i(o.bags).i(o.price);
        return m;
    }

    /** An own order as ItemListScreen2 reads it: {I id, I price in 10000s, I hours, I bags}. */
    static Msg ownOrder(Msg m, Order o) {
        return m.i(o.id).i(o.price / 10000).i(ORDER_HOURS).i(o.bags);
    }

    /** 1091 (TradePanel 430: BeanTradeScreen 431, ItemListScreen2 432): 8/10 {B page, B rows} a
     *  page of sell/buy orders; 5 {I id, B page, B rows} buys a sell order whole (its silver goes
     *  to the seller, the beans to the buyer), 6 sells beans to a buy order; 9/7 the player's own
     *  buy/sell orders {B 9|7, B n, n x own order}; 3/1 {I price in 10000s, I bags} place a buy
     *  order (paying bags x price and the fee) / a sell order (the fee, and the beans go into it),
     *  answered by {B 3|1, own order}; 4/2 {I id} take one down (its silver or beans come back),
     *  answered by {B 4|2, I id}. Money changes are followed by 1090; a refusal is a 2023 text. */
    static void market(Session s, Msg m, List<Msg> out) {
        Role r = s.player;
        if (r == null) return;
        Sheet h = sheet(r);
        int sub = m.intAt(0);
        Order o = null;
        for (Order x : orders) if (x.id == m.intAt(1)) o = x;
        String refused = null;
        switch (sub) {
            case 8: case 10:
                out.add(marketPage(r, sub, m.intAt(1), m.intAt(2)));
                return;
            case 5: case 6: {
                if (o == null || o.selling != (sub == 5) || o.owner == r.id) refused = "该订单已不存在";
                else if (sub == 5 && !pay(r, o.bags * o.price)) refused = "银两不足";
                else if (sub == 6 && h.beans < o.bags * BEANS_A_BAG) refused = "搜豆不足";
                else {
                    orders.remove(o);
                    Role other = roles.get(o.owner);
                    h.beans += (sub == 5 ? 1 : -1) * o.bags * BEANS_A_BAG;
                    if (sub == 6) h.silver += o.bags * o.price;
                    if (other != null && sub == 5) sheet(other).silver += o.bags * o.price;
                    if (other != null && sub == 6) sheet(other).beans += o.bags * BEANS_A_BAG;
                }
                if (refused == null) pushSheet(s, out);
                out.add(marketPage(r, sub == 5 ? 8 : 10, m.intAt(2), m.intAt(3)));
                break;
            }
            case 7: case 9: {
                Msg l = new Msg(1091).b(sub).b(0);
                int n = 0;
                for (Order x : orders) if (x.owner == r.id && x.selling == (sub == 7)) { ownOrder(l, x); n++; }
                l.v.set(1, (byte) n);
                out.add(l);
                return;
            }
            case 1: case 3: {
                int price = m.intAt(1), bags = m.intAt(2);
                if (price <= 0 || bags <= 0 || price > 10000 || bags > 100) refused = "价格或数量无效";
                else if (sub == 1 && h.beans < bags * BEANS_A_BAG) refused = "搜豆不足";
                else if (!pay(r, ORDER_FEE + (sub == 3 ? bags * price * 10000 : 0))) refused = "银两不足";
                else {
                    if (sub == 1) h.beans -= bags * BEANS_A_BAG;
                    o = new Order(r.id, sub == 1, bags, price * 10000);
                    orders.add(o);
                    out.add(ownOrder(new Msg(1091).b(sub), o));
                    pushSheet(s, out);
                }
                break;
            }
            case 2: case 4: {
                if (o == null || o.owner != r.id || o.selling != (sub == 2)) refused = "该订单已不存在";
                else {
                    orders.remove(o);
                    if (sub == 2) h.beans += o.bags * BEANS_A_BAG; else h.silver += o.bags * o.price;
                    out.add(new Msg(1091).b(sub).i(o.id));
                    pushSheet(s, out);
                }
                break;
            }
            default:
                refused = "暂不支持该操作";
        }
        if (refused != null) out.add(text(TEXT_NOTICE, refused));
    }

    // ---- storage (window 4) -------------------------------------------------------

    // A role's storage is its items in bag 201 (slot: the storage cell), 27 cells and 9 more for
    // each storage row it has bought (property 69), and its stored silver (57).
    static final int STORAGE = 201, STORAGE_KEEPER = 10003;
    static final Set<Integer> STORAGE_ACTIONS = Set.of(10, 11, 29, 30);

    static int storageSize(Role r) { return 27 + 9 * sheet(r).storageRows; }

    /** First free storage cell, -1 when the storage is full. */
    static int freeStorageSlot(Role r) {
        for (int k = 0; k < storageSize(r); k++) {
            boolean used = false;
            for (Item it : itemsOf(r)) used |= it.bag == STORAGE && it.slot == k;
            if (!used) return k;
        }
        return -1;
    }

    /** 1009 at the storage keeper (StoragePanel): 10 {I npc, I silver} stores silver, 11 takes
     *  it out; 29 {I code, I npc, H bag} stores the bag's item of that code, 30 {I code, I npc,
     *  H 201} takes one out. Answered by 1090 (silver) and the bag with the storage rows under
     *  the same sub, which the client shows in the storage window; refused with a 2023 text. */
    static void storage(Session s, Msg m, List<Msg> out) {
        Role r = s.player;
        int sub = m.intAt(0);
        if (r == null || m.intAt(sub < 29 ? 1 : 2) != STORAGE_KEEPER) { out.add(text(TEXT_NOTICE, "这里不能存取")); return; }
        Sheet h = sheet(r);
        String refused = null;
        if (sub == 10 || sub == 11) {
            int amount = m.intAt(2);
            if (amount <= 0) refused = "请输入正确的银两数量";
            else if (sub == 10 && amount > h.silver) refused = "身上的银两不够";
            else if (sub == 11 && amount > h.stored) refused = "仓库里的银两不够";
            else if (sub == 11 && (long) h.silver + amount > 100000L * r.level) refused = "银两已达上限";
            else {
                h.silver += sub == 10 ? -amount : amount;
                h.stored += sub == 10 ? amount : -amount;
            }
        } else {
            int from = sub == 29 ? m.intAt(3) : STORAGE;
            Item it = null;
            for (Item o : itemsOf(r)) if (it == null && o.code == m.intAt(1) && o.bag == from && o.worn == 0) it = o;
            int free = sub == 29 ? freeStorageSlot(r) : freeSlot(r);
            if (it == null) refused = "物品不存在";
            else if (free < 0) refused = sub == 29 ? "仓库已满" : "背包已满";
            else {
                it.bag = sub == 29 ? STORAGE : 50;
                it.slot = free;
            }
        }
        if (refused != null) { out.add(text(TEXT_NOTICE, refused)); return; }
        pushSheet(s, out);
        out.add(bag(r, sub));
    }

    // ---- pet storage (window 48) --------------------------------------------------

    // The pet keeper holds a role's stored pets; a new role has six young ones there already, so
    // that its list pages. The page size is the client's (6); the page each client saw last is
    // sent again after a pet is taken back.
    static final int PET_KEEPER = 10006, PET_PAGE = 6, MOST_PETS = 3;
    static final Map<Integer, List<Pet>> storedPets = new HashMap<>();
    static final Map<Session, Integer> petPage = new HashMap<>();

    static List<Pet> stored(Role r) {
        return storedPets.computeIfAbsent(r.id, k -> {
            List<Pet> l = new ArrayList<>();
            for (int j = 0; j < 6; j++) {
                Pet p = new Pet();
                p.id = 5000 + nextPetId++;
                p.kind = j % PET_NAMES.length;
                p.name = "幼" + PET_NAMES[p.kind];
                p.level = 1 + j;
                for (int st = 0; st < 5; st++) p.stats[st] = p.level + 2;
                p.hp = p.maxHp();
                p.mp = p.maxMp();
                l.add(p);
            }
            return l;
        });
    }

    /** {B 2, H page, H pages, B n, n x {I id, S name, I level}} a page of the stored pets. */
    static Msg storedPets(Session s, int page, int size) {
        List<Pet> l = stored(s.player);
        size = Math.max(1, size);
        int pages = Math.max(1, (l.size() + size - 1) / size);
        page = Math.max(1, Math.min(page, pages));
        petPage.put(s, page);
        List<Pet> shown = l.subList((page - 1) * size, Math.min(page * size, l.size()));
        Msg m = new Msg(1130).b(2).h(page).h(pages).b(shown.size());
        for (Pet p : shown) m.i(p.id).s(p.name).i(p.level);
        return m;
    }

    /** 1130 at the pet keeper (PagedPetListScreen): {B 2, I npc, H page, B size} a page of the
     *  stored pets; {B 3, I pet, I npc} stores one of the role's pets (not the one out to fight),
     *  answered by the role's pets (sub 3); {B 4, I pet, I npc} takes one back (up to three pets),
     *  answered by the role's pets (sub 4) and the page seen last; {B 5, I pet} (查看) a stored
     *  pet's properties {B 5, ...}. Refused with a 2023 text. */
    static void petStorage(Session s, Msg m, List<Msg> out) {
        int sub = m.intAt(0);
        if (sub == 5 && s.player != null) {
            Pet viewed = anyPet(m.intAt(1));
            petView(new Msg(1130).b(5), stored(s.player).contains(viewed) ? viewed : null, out);
            return;
        }
        if (s.player == null || m.intAt(sub == 2 ? 1 : 2) != PET_KEEPER) { out.add(text(TEXT_NOTICE, "这里不能寄存宠物")); return; }
        if (sub == 2) { out.add(storedPets(s, m.intAt(2), m.intAt(3))); return; }
        List<Pet> own = pets(s.player), kept = stored(s.player), from = sub == 3 ? own : kept;
        Pet p = null;
        for (Pet o : from) if (o.id == m.intAt(1)) p = o;
        if (p == null) out.add(text(TEXT_NOTICE, "宠物不存在"));
        else if (sub == 3 && p.state == 1) out.add(text(TEXT_NOTICE, "出战的宠物不能寄存"));
        else if (sub == 4 && own.size() >= MOST_PETS) out.add(text(TEXT_NOTICE, "身上的宠物已满"));
        else {
            from.remove(p);
            (sub == 3 ? kept : own).add(p);
            out.add(petList(s.player, sub));
            if (sub == 4) out.add(storedPets(s, petPage.getOrDefault(s, 1), PET_PAGE));
        }
    }

    // ---- pet fusion (windows 105 and 139) -------------------------------------------

    /** A pet the role may work on at the pet keeper: its own, not out to fight, level 30 and up,
     *  lifespan 10 and up; null when there is none of that id. */
    static Pet fusible(Session s, int id) {
        Pet p = findPet(s, id);
        return p != null && p.state == 0 && p.level >= 30 && p.life >= 10 ? p : null;
    }

    /** 1134 {B 1, I pet} (a pet put into a slot of 105): a text with its level and lifespan. */
    static void petSlot(Session s, Msg m, List<Msg> out) {
        Pet p = fusible(s, m.intAt(1));
        out.add(text(TEXT_NOTICE, p == null ? "这只宠物不能幻化" : p.name + "已放入，等级" + p.level + "，寿命" + p.life));
    }

    /** 1130 {B 18, I main, I assist} (幻化): the assist pet is gone into the main one, which goes
     *  up a level and gains a fifth of the assist's stats, for 10 of its lifespan; {B 16, I main,
     *  I book} (打造): a skill book (codes 190100000-190399999) of the bag is used up and each of
     *  the pet's stats grows by 2, for 10 of its lifespan. Answered by the pets (1130 under the
     *  same sub), the bag after a book, and a text; a refusal by a text. */
    static void petFusion(Session s, Msg m, List<Msg> out) {
        int sub = m.intAt(0);
        Pet p = fusible(s, m.intAt(1)), assist = sub == 18 ? fusible(s, m.intAt(2)) : null;
        Item book = sub == 16 && s.player != null ? findItem(s.player, m.intAt(2)) : null;
        if (p == null) { out.add(text(TEXT_NOTICE, "主宠需要30级以上、寿命10以上，且不在出战")); return; }
        if (sub == 18 && (assist == null || assist == p)) { out.add(text(TEXT_NOTICE, "请放入另一只30级以上的宠物")); return; }
        if (sub == 16 && (book == null || book.code < 190100000 || book.code > 190399999)) { out.add(text(TEXT_NOTICE, "请放入技能书")); return; }
        p.life -= 10;
        if (sub == 18) {
            pets(s.player).remove(assist);
            p.level++;
            for (int j = 0; j < 5; j++) p.stats[j] += assist.stats[j] / 5;
        } else {
            if (--book.count <= 0) itemsOf(s.player).remove(book);
            for (int j = 0; j < 5; j++) p.stats[j] += 2;
        }
        out.add(petList(s.player, sub));
        if (sub == 16) out.add(bag(s.player, 0));
        out.add(text(TEXT_NOTICE, p.name + (sub == 18 ? "幻化成功，等级" + p.level : "打造成功，五项属性各加2") + "，寿命" + p.life));
    }

    // ---- item work: repair, equipment work, gem destroy, decompose, gifts ----------

    /** 1050 {B 0, H window, B tag}: opens the item work window that an NPC's option leads to (the
     *  craftsman 工匠 of the NPC section: EquipWindow 103 with the tag of the option's work in
     *  WORKS (0-3, equipWork), else its tag 4, an equipment and a second one; GemDestroyMenu 402;
     *  DecomposeMenu 39; the blacksmith's identification for silver, CraftPanel 11 with its tag 0). */
    static void workWindow(Session s, int window, String option, List<Msg> out) {
        int tag = window == 103 ? List.of(WORKS).indexOf(option.substring(0, 2)) : 0;
        strengthening.remove(s);
        if (window == 103 || window == 402 || window == 39 || window == 70 || window == 11) out.add(new Msg(1050).b(0).h(window).b(tag < 0 ? 4 : tag));
    }

    /** The role's equipment in the bag (not worn) of that id, null when there is none. */
    static Item piece(Session s, int id) {
        Item it = s.player == null ? null : findItem(s.player, id);
        return it != null && it.equipment() && it.worn == 0 && it.bag == 50 ? it : null;
    }

    /** The answer to a work request: the changed bag (1009, which the open window shows) and a text. */
    static void worked(Session s, int sub, String text, List<Msg> out) {
        out.add(bag(s.player, sub));
        out.add(text(TEXT_NOTICE, text));
    }

    /** 1031 {B 6, I player, I craft, B level, I item, I 0} (RepairScreen's 修理): the piece's
     *  durability is full again, for one silver a point; when the player is another role, at the
     *  price of its stall's service (craft * 1000 + level), which that role is paid. The other
     *  requests of 1031 are the crafts' (make). */
    static void repair(Session s, Msg m, List<Msg> out) {
        Item it = m.intAt(0) == 6 ? piece(s, m.intAt(4)) : null;
        if (m.intAt(0) != 6 || m.intAt(4) == 0 || m.intAt(5) != 0) { make(s, m, out); return; }
        int cost = it == null ? 0 : it.maxDur - it.dur;
        Sheet h = s.player == null ? null : sheet(s.player);
        Role owner = s.player == null || m.intAt(1) == s.player.id ? null : roles.get(m.intAt(1));
        Integer price = servicePrice(owner, m);
        if (price != null && cost > 0) cost = price;
        if (s.player != null && m.intAt(1) != s.player.id && price == null) out.add(text(TEXT_NOTICE, "对方没有这项服务"));
        else if (it == null || it.maxDur == 0) out.add(text(TEXT_NOTICE, "这件物品不能修理"));
        else if (cost == 0) out.add(text(TEXT_NOTICE, it.name + "不需要修理"));
        else if (h.silver < cost) out.add(text(TEXT_NOTICE, "银两不足，修理需要" + cost + "银两"));
        else {
            h.silver -= cost;
            it.dur = it.maxDur;
            worked(s, 157, it.name + "修理完毕，耐久" + it.dur + "/" + it.maxDur + "，花费" + cost + "银两", out);
            pushSheet(s, out);
            if (price != null) {
                sheet(owner).silver += cost;
                pushSheet(owner.id, s, out);
                tell(s, owner, text(TEXT_NOTICE, s.player.name + "买了你的服务，得到" + cost + "银两"), out);
            }
        }
    }

    /** The price of the stall service (craft * 1000 + level, values 2 and 3 of a 1031) that the
     *  owner's running stall offers, null when it offers none. */
    static Integer servicePrice(Role owner, Msg m) {
        return owner == null || stallFlag(owner) == 0 ? null : stallOf(owner).services.get(m.intAt(2) * 1000 + m.intAt(3));
    }

    /** What a craft of the repair window makes of its material and scroll (RepairScreen tags 2, 4,
     *  6: the picker offers materials 3222500xx and the craft's scrolls 322101xxx, 322102xxx,
     *  322103xxx), for the maker's 体力 and 活力, with 熟练度 (10 a level) from `skill` on. */
    record Product(int craft, int scroll, String scrollName, int material, int materials, int code, String name,
            int icon, int flags, int price, int maxDur, int vigour, int energy, int skill) {}

    static final int MATERIAL = 322250000;
    static final Product[] PRODUCTS = {
            new Product(30004, 322101000, "兵器图谱", MATERIAL, 1, 100000010, "铁剑", 3001, 0, 600, 50, 10, 5, 10),
            new Product(30008, 322102000, "裁缝图谱", MATERIAL, 1, 30000010, "皮衣", 3002, 0, 150, 50, 8, 8, 10),
            new Product(30009, 322103000, "炼金配方", MATERIAL, 1, 331000040, "回神丹", 3005, 0x4, 20, 0, 5, 10, 10)};
    /** 锻造's 制造锤子: a repair hammer of two ore. */
    static final Product HAMMER = new Product(30005, 0, "", StandInServer.ORE, 2, 250001000, "修理锤", 3003, 0x4, 20, 0, 5, 0, 10);
    static final String[] SECTS = {"无", "将军府", "女儿国", "三星洞"};

    /** The role's (last) stack of that code in bag 50, not worn; null when there is none. */
    static Item bagItem(Role r, int code) {
        Item found = null;
        for (Item o : itemsOf(r)) if (o.code == code && o.bag == 50 && o.worn == 0) found = o;
        return found;
    }

    static void take(Role r, Item it, int n) {
        if ((it.count -= n) <= 0) itemsOf(r).remove(it);
    }

    /** 1031 (RepairScreen, CraftListScreen, the shortcut menu): {B 7, I material, I scroll} asks
     *  for the product of the two, answered by {B 7, S name, I 体力, I 活力, I 熟练度}, which the
     *  open repair window shows on its button; {B 6, I maker, I craft, B level, I material,
     *  I scroll} makes it: both leave the bag, the product comes in, the maker spends the 体力 and
     *  活力, and another player's stall service is paid its price by the buyer; {B 6, I player,
     *  I 30005, B level, I 0, I 0} (制造锤子) makes a repair hammer of two ore; {B 2, I 0, I 0,
     *  I sect, B 0} (回门派, a sect's skill) takes the role to its sect. Refusals are texts. */
    static void make(Session s, Msg m, List<Msg> out) {
        Role r = s.player;
        int sub = m.intAt(0);
        if (r == null) return;
        if (sub == 2) {
            int sect = r.sect;
            if (sect == 0 || m.intAt(3) != sect) out.add(text(TEXT_NOTICE, sect == 0 ? "你还没有加入门派" : "你不是该门派弟子"));
            else {
                teleport(s, STALL_STAGE, 2 + sect, 2, out);
                out.add(text(TEXT_NOTICE, "已回到" + SECTS[sect]));
            }
            return;
        }
        boolean hammer = sub == 6 && m.intAt(2) == HAMMER.craft() && m.intAt(4) == 0;
        Item material = sub == 7 || sub == 6 ? findItem(r, m.intAt(sub == 7 ? 1 : 4)) : null, scroll = sub == 7 || sub == 6 ? findItem(r, m.intAt(sub == 7 ? 2 : 5)) : null;
        Product p = hammer ? HAMMER : null;
        for (Product x : PRODUCTS) if (scroll != null && x.scroll() == scroll.code) p = x;
        if (hammer) material = bagItem(r, ORE);
        Role maker = sub == 6 && m.intAt(1) != r.id ? roles.get(m.intAt(1)) : r;
        Integer price = maker == r ? Integer.valueOf(0) : servicePrice(maker, m);
        Sheet h = maker == null ? null : sheet(maker);
        String refused = sub != 6 && sub != 7 ? "暂不支持该制造"
                : p == null || material == null || material.code != p.material() ? "材料不对，无法制造"
                : sub == 7 ? null
                : price == null ? "对方没有这项服务"
                : p.craft() != m.intAt(2) ? "该技能不能制造" + p.name()
                : material.count < p.materials() ? material.name + "不足，需要" + p.materials() + "个"
                : 10 * maker.level < p.skill() ? "熟练度不足"
                : h.vigour < p.vigour() || h.energy < p.energy() ? "体力或活力不足"
                : sheet(r).silver < price ? "银两不足，需要" + price + "银两" : null;
        if (refused != null) { out.add(text(TEXT_NOTICE, refused)); return; }
        if (sub == 7) { out.add(new Msg(1031).b(7).s(p.name()).i(p.vigour()).i(p.energy()).i(p.skill())); return; }
        take(r, material, p.materials());
        if (scroll != null) take(r, scroll, 1);
        Item made = (p.flags() & 0x4) != 0 ? bagItem(r, p.code()) : null;
        if (made != null) made.count++;
        else {
            int slot = freeSlot(r);
            made = new Item(p.code(), p.name(), p.icon(), Math.max(slot, 0), 1, p.flags(), p.price());
            made.bag = slot < 0 ? 52 : 50;
            made.level = Math.max(1, m.intAt(3));
            made.dur = made.maxDur = p.maxDur();
            made.use = (p.flags() & 0x4) != 0 ? 0xF : 0;
            itemsOf(r).add(made);
        }
        h.vigour -= p.vigour();
        h.energy -= p.energy();
        sheet(r).silver -= price;
        if (maker != r) {
            h.silver += price;
            pushSheet(maker.id, s, out);
            tell(s, maker, text(TEXT_NOTICE, r.name + "买了你的服务，得到" + price + "银两"), out);
        }
        pushSheet(s, out);
        worked(s, 6, "制造成功，得到" + p.name() + (maker != r ? "，花费" + price + "银两" : "，消耗体力" + p.vigour() + "活力" + p.energy()), out);
    }

    /** 1050 (EquipWindow, GemDestroyMenu): {B 20, I piece, I other} merges the other piece into
     *  the first, which goes up a level (a gem set in it); {B 23, I piece} destroys the piece's
     *  gems, back to level 1. The single-piece requests of the equipment slot (16, 18, 25)
     *  answer the piece's level; 6-9 equipWork; identification (10-13, 84-86) is identify's; the
     *  others a text. */
    static void work(Session s, Msg m, List<Msg> out) {
        int sub = m.intAt(0);
        if (sub >= 6 && sub <= 9) { equipWork(s, m, out); return; }
        Item it = piece(s, m.intAt(1)), other = sub == 20 ? piece(s, m.intAt(2)) : null;
        if (sub >= 10 && sub <= 13 || sub >= 84 && sub <= 86) identify(s, m, out);
        else if (it == null) out.add(text(TEXT_NOTICE, "请放入背包里的装备"));
        else if (sub == 20 && (other == null || other == it)) out.add(text(TEXT_NOTICE, "请放入另一件装备"));
        else if (sub == 20) {
            itemsOf(s.player).remove(other);
            it.level++;
            worked(s, sub, other.name + "已合入" + it.name + "，升到" + it.level + "级", out);
        } else if (sub == 23 && it.level == 1) out.add(text(TEXT_NOTICE, it.name + "上没有宝石"));
        else if (sub == 23) {
            int gems = it.level - 1;
            it.level = 1;
            worked(s, sub, it.name + "上的" + gems + "颗宝石已摧毁", out);
        } else if (sub == 6 || sub == 16 || sub == 18 || sub == 25) out.add(text(TEXT_NOTICE, it.name + " " + it.level + "级"));
        else out.add(text(TEXT_NOTICE, "暂不支持该操作"));
    }

    static final int BOOK = 331302100;

    /** An identification book's level, from its code as CraftPanel.computeLevel reads it. */
    static int bookLevel(Item book) { return book.code % 100 / 10 + 1; }

    /** Identification (CraftPanel, window 11). What it may identify: {B 85, I craft} (武器鉴定
     *  30001: the unidentified weapons, 装备鉴定 30002: the other unidentified pieces; tag 1) and
     *  {B 84, I book} (the bag's 使用 on a book: its level and every unidentified piece; tag 2),
     *  answered by {B 85, B n, n x I id} and {B 84, B level, B n, n x I id}; {B 86, I craft}
     *  (制造鉴定书, tag 3) by the books the craft's level makes, {B 86, B n, n x {I code, S name,
     *  I 体力, I 活力, B bound, S text}}. {B 10, I piece} identifies a piece for its price in
     *  silver (tag 0, which an NPC opens), {B 11, I piece, I craft} by the craft (its level,
     *  体力 and 活力: Item.need), {B 12, I piece, I book} with a book of the piece's level or more,
     *  used up; {B 13, I craft, B level} makes a book. Each is answered by the properties, the bag
     *  and a text, then the list again (the open window 11 reads it). */
    static void identify(Session s, Msg m, List<Msg> out) {
        Role r = s.player;
        int sub = m.intAt(0);
        if (r == null) return;
        Sheet h = sheet(r);
        Item it = sub >= 10 && sub <= 12 ? piece(s, m.intAt(1)) : null;
        Item book = sub == 84 || sub == 12 ? findItem(r, m.intAt(sub == 84 ? 1 : 2)) : null;
        if (book != null && book.code / 1000 != BOOK / 1000) book = null;
        int craft = sub == 11 ? m.intAt(2) : sub == 13 || sub >= 85 ? m.intAt(1) : 0;
        Skill k = craft == 30001 || craft == 30002 ? find(List.of(CRAFTS), craft) : null;
        int level = k == null ? 0 : skillLevel(r.level, k), made = sub == 13 ? m.intAt(2) : 0;
        String refused = (sub == 84 || sub == 12) && book == null ? "无对应物品，请检查背包！"
                : (sub == 11 || sub == 13 || sub >= 85) && k == null ? "没有这个技能"
                : sub >= 84 || sub == 13 && made >= 1 && made <= level ? null
                : sub == 13 ? "技能等级不够"
                : it == null || it.kind != 1 ? "请放入背包里未鉴定的装备"
                : sub == 10 && h.silver < it.price ? "银两不足"
                : sub == 11 && (it.category() == 10) != (craft == 30001) ? "该技能不能鉴定" + it.name
                : sub == 11 && level < it.need() ? "技能等级不够"
                : sub == 12 && bookLevel(book) < it.need() ? "鉴定书等级不够" : null;
        int vigour = sub == 13 ? 10 * made : sub == 11 && it != null ? 5 * it.level : 0,
                energy = sub == 13 ? 5 * made : sub == 11 && it != null ? 3 * it.level : 0;
        if (refused == null && (h.vigour < vigour || h.energy < energy)) refused = "体力或活力不足";
        if (refused != null) { out.add(text(TEXT_NOTICE, refused)); return; }
        if (sub >= 84) { out.add(identifiable(r, sub, book, craft)); return; }
        h.vigour -= vigour;
        h.energy -= energy;
        String done;
        if (sub == 13) {
            Item b = bagItem(r, BOOK + 10 * (made - 1));
            if (b != null) b.count++;
            else {
                b = new Item(BOOK + 10 * (made - 1), "鉴定书", 3004, Math.max(freeSlot(r), 0), 1, 0x4, 50);
                b.level = made;
                itemsOf(r).add(b);
            }
            done = "制造了" + made + "级鉴定书";
        } else {
            if (sub == 10) h.silver -= it.price;
            if (sub == 12) take(r, book, 1);
            it.kind = 0;
            it.bonus = 3 * it.level;
            done = it.name + "鉴定完成：" + (it.category() == 10 ? "攻击+" : "防御+") + it.bonus;
        }
        pushSheet(s, out);
        worked(s, 85, done, out);
        if (sub == 11 || sub == 12) out.add(identifiable(r, sub == 11 ? 85 : 84, sub == 12 && book.count > 0 ? book : null, craft));
    }

    /** The rows of window 11 (identify): see identify. */
    static Msg identifiable(Role r, int sub, Item book, int craft) {
        Msg a = new Msg(1050).b(sub);
        if (sub == 86) {
            int n = skillLevel(r.level, find(List.of(CRAFTS), craft));
            a.b(n);
            for (int l = 1; l <= n; l++) a.i(BOOK + 10 * (l - 1)).s(l + "级鉴定书").i(10 * l).i(5 * l).b(0).s("可鉴定" + (10 * l - 1) + "级以下的装备");
            return a;
        }
        if (sub == 84) a.b(book == null ? 0 : bookLevel(book));
        List<Item> l = new ArrayList<>();
        for (Item o : itemsOf(r)) if (o.kind == 1 && o.bag == 50 && o.worn == 0 && (sub == 84 || (o.category() == 10) == (craft == 30001))) l.add(o);
        a.b(l.size());
        for (Item o : l) a.i(o.id);
        return a;
    }

    // EquipWindow 103's tags 0-3: the work, its material (the code range Item2.fitsSlot accepts
    // for the tag's material slot, 1 / 3 / 2 / 4) and the pieces it takes.
    static final String[] WORKS = {"强化", "镶嵌", "精炼", "加固"};
    static final String[] WORK_MATERIAL_NAMES = {"强化石", "宝石", "精炼石", "护甲片"};
    static final int[][] WORK_MATERIALS = {{322220000, 322229999}, {322021000, 322021999}, {322210000, 322219999}, {322240000, 322240999}};
    /** The piece that each client's tag 0 last named with 1050 sub 6 (cleared when 103 opens). */
    static final Map<Session, Integer> strengthening = new HashMap<>();

    /** 1050 sub 6 {I piece} (tag 0: any equipment; the first names the piece and is answered by
     *  its level and material, the same piece again is the 强化石 put in, which the client does not
     *  name: one of the bag's is used), 8 {I weapon, I gem} (tag 1), 7 {I weapon, I stone} (tag 2),
     *  9 {I armour, I plate} (tag 3): one material is used up; 强化 and 镶嵌 raise the piece a
     *  level (a gem set in it), 精炼 and 加固 add 10 to its maximum durability and fill it. Answered
     *  by the bag and a text; a wrong piece or material, or none in the bag, by a text. */
    static void equipWork(Session s, Msg m, List<Msg> out) {
        int sub = m.intAt(0), mode = new int[] {0, 2, 1, 3}[sub - 6];
        Item it = piece(s, m.intAt(1)), stuff = null;
        for (Item o : it == null ? List.<Item>of() : itemsOf(s.player))
            if (o.bag == 50 && o.worn == 0 && o.code >= WORK_MATERIALS[mode][0] && o.code <= WORK_MATERIALS[mode][1] && (sub == 6 || o.id == m.intAt(2))) stuff = o;
        if (it == null) out.add(text(TEXT_NOTICE, "请放入背包里的装备"));
        else if (mode == 1 || mode == 2 ? it.category() != 10 : mode == 3 && it.category() == 10) out.add(text(TEXT_NOTICE, it.name + "不能" + WORKS[mode]));
        else if (sub == 6 && !Integer.valueOf(it.id).equals(strengthening.put(s, it.id))) out.add(text(TEXT_NOTICE, it.name + " " + it.level + "级，强化需要强化石"));
        else if (stuff == null) out.add(text(TEXT_NOTICE, (sub == 6 ? "背包里没有" : "请放入") + WORK_MATERIAL_NAMES[mode]));
        else {
            if (--stuff.count <= 0) itemsOf(s.player).remove(stuff);
            if (mode < 2) it.level++;
            else it.dur = it.maxDur += 10;
            worked(s, sub, it.name + WORKS[mode] + "成功，" + (mode < 2 ? "升到" + it.level + "级" : "耐久" + it.dur + "/" + it.maxDur), out);
        }
    }

    /** 1009 {H 142, I piece} (DecomposeMenu): the piece leaves the bag for its level x 2 ore. */
    static void decompose(Session s, Msg m, List<Msg> out) {
        Item it = piece(s, m.intAt(1));
        if (it == null || it.maxDur == 0) { out.add(text(TEXT_NOTICE, "这件物品不能分解")); return; }
        itemsOf(s.player).remove(it);
        Item ore = bagItem(s.player, ORE);
        if (ore == null) {
            ore = new Item(ORE, "铁矿石", 3003, it.slot, 0, 0x40, 5);
            itemsOf(s.player).add(ore);
        }
        ore.count += 2 * it.level;
        worked(s, 142, it.name + "分解得到铁矿石" + 2 * it.level + "个", out);
    }

    static final int ORE = 340000000;

    /** 1009 {H 81, I item (0 none), I receiver, I silver} (GiftScreen): gives the item and the
     *  silver to another player in the game; both get their changed bag (sub 81) and properties
     *  and a text. Bound, locked or worn items, and more silver than held, are refused. */
    static void gift(Session s, Msg m, List<Msg> out) {
        Session to = null;
        for (Session o : sessions) if (o != s && o.player != null && s.player != null && o.player.id == m.intAt(2)) to = o;
        Item it = s.player == null || m.intAt(1) == 0 ? null : findItem(s.player, m.intAt(1));
        int silver = m.intAt(3);
        String refused = to == null ? "对方不在线" : m.intAt(1) != 0 && (it == null || it.worn == 1 || it.bag != 50 || (it.flags & 0x2) != 0) ? "此物品不可赠送"
                : silver < 0 || silver > sheet(s.player).silver ? "银两不足" : it == null && silver == 0 ? "请放入要赠送的物品或银两" : null;
        if (refused != null) { out.add(text(TEXT_NOTICE, refused)); return; }
        String what = (it == null ? "" : it.name + "x" + it.count) + (silver > 0 ? " 银两" + silver : "");
        if (it != null) {
            itemsOf(s.player).remove(it);
            int slot = freeSlot(to.player);
            it.bag = slot < 0 ? 52 : 50;
            it.slot = Math.max(slot, 0);
            itemsOf(to.player).add(it);
        }
        sheet(s.player).silver -= silver;
        sheet(to.player).silver += silver;
        // the properties first: the bag that follows refreshes the windows that show the silver
        pushSheet(s, out);
        worked(s, 81, "已赠送给" + to.player.name + "：" + what, out);
        push(to, playerProperties(new Msg(1090).b(0), to.player));
        push(to, bag(to.player, 81));
        push(to, text(TEXT_NOTICE, s.player.name + "赠送给你：" + what));
    }

    // ---- character: skills and crafting ----------------------------------------------------

    /** A skill, craft or pet skill: id, parent (0 a group of the skill tree), icon code (coins:
     *  PetData.buildCard), name, top level, MP / HP costs (value * 10 + 1: a flat cost), SP cost,
     *  text. */
    record Skill(int id, int parent, int coins, String name, int max, int mp, int hp, int sp, String note) {}

    /** The skill tree every role learns as it levels (a group, then its skills from the level
     *  in the note on), the crafts (CraftListScreen's ids: 30001/30002 identify, 30004 make
     *  equipment, 30005 forge and repair, 30008 tailor, 30009 alchemy). */
    static final Skill[] SKILLS = {
            new Skill(1, 0, 100, "剑法", 10, 0, 0, 0, "剑术基础"),
            new Skill(11, 1, 101, "横扫", 10, 101, 0, 0, "攻击一个敌人，1级可学"),
            new Skill(12, 1, 102, "突刺", 10, 151, 51, 0, "重击一个敌人，3级可学"),
            new Skill(2, 0, 103, "法术", 10, 0, 0, 0, "法术基础"),
            new Skill(21, 2, 104, "火球", 10, 201, 0, 0, "法术攻击一个敌人，1级可学")};
    static final int[] SKILL_LEVELS = {1, 1, 3, 1, 1};
    static final Skill[] CRAFTS = {
            new Skill(30001, 0, 200, "武器鉴定", 10, 0, 0, 0, "鉴定武器"),
            new Skill(30002, 0, 201, "装备鉴定", 10, 0, 0, 0, "鉴定装备"),
            new Skill(30004, 0, 202, "制造装备", 10, 0, 0, 0, "按图谱制造装备"),
            new Skill(30005, 0, 203, "锻造", 10, 0, 0, 0, "制造锤子，修理装备"),
            new Skill(30008, 0, 204, "裁缝", 10, 0, 0, 0, "制作衣物"),
            new Skill(30009, 0, 205, "炼金", 10, 0, 0, 0, "炼制药品")};
    /** What the role has learnt of the skill tree: all that its level reaches. */
    static List<Skill> learnt(Role r) {
        List<Skill> l = new ArrayList<>();
        for (int k = 0; k < SKILLS.length; k++) if (r.level >= SKILL_LEVELS[k]) l.add(SKILLS[k]);
        return l;
    }

    /** A skill's level: its owner's level past the one that learns it, up to its top. */
    static int skillLevel(int ownerLevel, Skill k) { return Math.min(k.max(), 1 + ownerLevel / 10); }

    static Skill find(Collection<Skill> l, int id) {
        for (Skill k : l) if (k.id() == id) return k;
        return null;
    }

    /** The fighting pet's skills (its kind's, section pets), none when no pet is out. */
    static List<Skill> fightingPetSkills(Role r) {
        Pet p = fighting(r);
        List<Skill> l = new ArrayList<>();
        for (int k = 0; p != null && k < PET_SKILL_IDS[p.kind].length; k++) {
            String[] skill = PET_SKILLS[2 * p.kind + k];
            l.add(new Skill(PET_SKILL_IDS[p.kind][k], 0, 105 + k, skill[0], 5, (10 + 5 * k) * 10 + 1, 0, 0, skill[1]));
        }
        return l;
    }

    static Pet fighting(Role r) {
        for (Pet p : pets(r)) if (p.state == 1) return p;
        return null;
    }

    /** 1103 {B 1, B n, n x {I id, S name, I icon, I mp, I hp, I sp, S text, I target mode}, B m,
     *  m x ...}: the player's battle skills (learnt, not the groups) and its fighting pet's, on
     *  entering and when the fighting pet changes; target mode 21 picks one of the other side,
     *  0 the unit itself (PetBattleScreen.applyTargetMode). */
    static Msg battleSkills(Role r) {
        Msg m = new Msg(1103).b(1);
        List<Skill> own = new ArrayList<>();
        for (Skill k : learnt(r)) if (k.parent() != 0) own.add(k);
        for (List<Skill> l : List.of(own, fightingPetSkills(r))) {
            m.b(l.size());
            for (Skill k : l) m.i(k.id()).s(k.name()).i(k.coins()).i(k.mp()).i(k.hp()).i(k.sp()).s(k.note()).i(k.note().contains("敌人") ? 21 : 0);
        }
        return m;
    }

    /** 1103 (CraftListScreen, page 204): 3 the skill tree {B n, n x {I id, I parent, I icon,
     *  B gender}}; 4 {I id} one skill {I id, S name, B level, B top, I mp, I hp, I sp, S text};
     *  5 the crafts {B n, n x {I id, I icon}}; 6 {I id} one craft {I id, S name, B level, B top,
     *  I proficiency, S text}; 30 and 31, a pet's skills, are answered by petSkills. An id the
     *  role does not have answers a text. */
    static void skill(Session s, Msg m, List<Msg> out) {
        Role r = s.player;
        int sub = m.intAt(0);
        if (r == null || sub >= 30) { petSkills(s, m, out); return; }
        Msg a = new Msg(1103).b(sub);
        List<Skill> l = sub <= 4 ? learnt(r) : List.of(CRAFTS);
        Skill k = find(l, m.intAt(1));
        int level = r.level;
        if (sub == 3 || sub == 5) {
            a.b(l.size());
            for (Skill x : l) {
                if (sub == 3) a.i(x.id()).i(x.parent()).i(x.coins()).b(r.gender() == 0 ? 1 : 0);
                else a.i(x.id()).i(x.coins());
            }
        } else if (k == null) {
            out.add(text(TEXT_NOTICE, "没有这个技能"));
            return;
        } else if (sub == 6) {
            a.i(k.id()).s(k.name()).b(skillLevel(level, k)).b(k.max()).i(10 * r.level).s(k.note());
        } else if (sub == 4) {
            a.i(k.id()).s(k.name()).b(skillLevel(level, k)).b(k.max()).i(k.mp()).i(k.hp()).i(k.sp()).s(k.note());
        } else {
            log("   (no 1103 sub " + sub + ")");
            return;
        }
        out.add(a);
    }

    // ---- chat ----

    /** 2026 {S text, S receiver, S sender name, B channel} (WidgetScreen.onText: the scene's text
     *  form and the chat window 21): a chat line of the player in the game. Channel 0 (all) and
     *  1 go to the world: 2001 to every client in the game; 2 (private) is 2002 to the named
     *  player and the sender. The line is the text message {I sender id, S text, S sender name,
     *  S receiver, I 0, I 0}. Team lines (3) are 2003 to the team's members (a player outside a
     *  team gets a 2023 text), guild lines (4) need a guild, which this stand-in does not keep,
     *  and no player speaks on the system channel (5): a 2023 text says so. An empty line is dropped. */
    static void chat(Session s, Msg m, List<Msg> out) {
        Role r = s.player;
        String text = m.strAt(0), to = m.strAt(1).trim();
        int channel = m.intAt(3);
        if (r == null || text.trim().isEmpty()) return;
        Team team = teamOf(r);
        if (channel > 3 || channel == 3 && team == null) {
            out.add(text(TEXT_NOTICE, channel == 3 ? "你还没有队伍" : channel == 4 ? "你还没有加入帮派" : "系统频道不能发言"));
            return;
        }
        Msg line = new Msg(2000 + Math.max(1, channel)).i(r.id).s(text).s(r.name).s(to).i(0).i(0);
        List<Session> hearers = new ArrayList<>();
        for (Session o : sessions)
            if (o != s && o.player != null && (channel != 2 || o.player.name.equals(to)) && (channel != 3 || team.members.contains(o.player))) hearers.add(o);
        if (channel == 2 && hearers.isEmpty()) {
            out.add(text(TEXT_NOTICE, to.isEmpty() ? "请输入对方名字" : to + "不在线"));
            return;
        }
        out.add(line);
        for (Session o : hearers) push(o, line);
        if (channel == 2) keepPrivate(r, hearers.get(0).player, text);
    }

    /** 1531 (window 118, the guide of the system dial): {B 0} the topics, {B 2, I topic} its
     *  entries, {B 4, I entry} one entry, which tells where it is and gives the place the client
     *  walks to (its stage) or asks for with 1145 (another stage). Topics: 1 the stages (entry id
     *  the stage id, place its arrival tile), 2 the players in the game (entry id minus the role
     *  id, place where the player stands). Replies as ResultWindow.handleMessage reads them:
     *  {B 0, S intro, B n, n x {I id, S name}}, {B 2, S title, B n, n x {I id, S name}},
     *  {B 4, S title, S text, B 1, I stage, B col, B row}; an entry gone answers a 2023 text. */
    static void guide(Session s, Msg m, List<Msg> out) {
        Role me = s.player;
        int sub = m.intAt(0), id = m.intAt(1);
        if (me == null) return;
        List<Role> online = new ArrayList<>();
        for (Session o : sessions) if (o.player != null && !online.contains(o.player)) online.add(o.player);
        Msg r = new Msg(1531).b(sub);
        if (sub == 0) {
            r.s(me.name + "，请选择要查看的内容").b(2).i(1).s("地点").i(2).s("在线玩家(" + online.size() + ")");
        } else if (sub == 2 && id == 1) {
            r.s("地点").b(STAGES.length);
            for (int k = 0; k < STAGES.length; k++) r.i(STAGES[k][0]).s(STAGE_NAMES[k]);
        } else if (sub == 2 && id == 2) {
            r.s("在线玩家").b(online.size());
            for (Role p : online) r.i(-p.id).s(p.name + " " + p.level + "级");
        } else if (sub == 4 && stage(id) != null) {
            int[] st = stage(id);
            String name = STAGE_NAMES[Arrays.asList(STAGES).indexOf(st)];
            r.s(name).s(name + "：到达点(" + st[2] + "," + st[3] + ")").b(1).i(st[0]).b(st[2]).b(st[3]);
        } else if (sub == 4 && id < 0 && online.contains(roles.get(-id))) {
            Role p = roles.get(-id);
            int[] st = stage(p.stageId);
            String where = st == null ? "" : STAGE_NAMES[Arrays.asList(STAGES).indexOf(st)];
            r.s(p.name).s(p.name + " " + p.level + "级，在" + where + "(" + p.col + "," + p.row + ")")
                    .b(1).i(p.stageId).b(p.col).b(p.row);
        } else {
            out.add(text(TEXT_NOTICE, "该项已不存在"));
            return;
        }
        out.add(r);
    }

    // ---- mail (window 104) --------------------------------------------------------

    /** A mail from the system: type 1 carries an item (field 5 its id, which 1032 views), type 3
     *  silver and maybe a pet (1500 sub 6 shows the pet, or reads its text). */
    static final class Mail {
        final int id = nextMailId++, type, silver;
        final String title;
        final Item item;
        Pet pet;    // a type 3 mail's pet, which 1500 sub 6 shows and taking it gives with the silver

        Mail(String title, Item item, int silver) {
            this.title = title; this.item = item; this.silver = silver; this.type = item != null ? 1 : 3;
        }
    }

    static final Map<Integer, List<Mail>> mails = new HashMap<>();
    static final Map<Integer, Integer> mailPages = new HashMap<>();
    static int nextMailId = 1;
    static final int MAIL_PAGE_SIZE = 7;

    /** A role's mailbox: a new role finds the system's welcome gifts, seven of potions and one of
     *  silver and a young pet (two pages). */
    static List<Mail> mailOf(Role r) {
        return mails.computeIfAbsent(r.id, k -> {
            List<Mail> l = new ArrayList<>();
            for (int n = 1; n <= 7; n++) l.add(new Mail("新手礼包" + n, new Item(331000010, "金创药", 3000, 0, n, 0x4, 10), 0));
            Mail gift = new Mail("见面礼", null, 100 * r.level);
            gift.pet = newPet(1, 1);
            l.add(gift);
            return l;
        });
    }

    static Mail findMail(Role r, int id) {
        for (Mail x : mailOf(r)) if (x.id == id) return x;
        return null;
    }

    static Msg mailPage(Role r, int page) {
        List<Mail> l = mailOf(r);
        int pages = (l.size() + MAIL_PAGE_SIZE - 1) / MAIL_PAGE_SIZE;
        page = Math.max(1, Math.min(page, pages));
        mailPages.put(r.id, page);
        List<Mail> shown = l.subList(Math.min(l.size(), (page - 1) * MAIL_PAGE_SIZE), Math.min(l.size(), page * MAIL_PAGE_SIZE));
        Msg m = new Msg(1500).b(4).h(page).h(pages).b(shown.size());
        for (Mail x : shown)
            m.i(x.id).b(x.type).i(x.item != null ? 0xffff00 : 0x00ff00).s("系统").s(x.title).i(x.item != null ? x.item.id : 0).h(x.item != null ? x.item.count : x.silver);
        return m;
    }

    /** Takes a mail's attachment: the item into a free cell of the bag, or the silver. */
    static String takeMail(Session s, Mail x, List<Msg> out) {
        Role r = s.player;
        if (x.item != null) {
            int free = freeSlot(r);
            if (free < 0) return "背包已满";
            x.item.slot = free;
            itemsOf(r).add(x.item);
            out.add(bag(r, 0));
        } else {
            sheet(r).silver += x.silver;
            pushSheet(s, out);
            if (x.pet != null && pets(r).add(x.pet)) out.add(petList(r, 0));
        }
        mailOf(r).remove(x);
        return null;
    }

    static void mail(Session s, Msg m, List<Msg> out) {
        Role r = s.player;
        if (r == null) return;
        int sub = m.intAt(0), id = m.intAt(sub == 2 ? 2 : 1);
        Mail x = findMail(r, id);
        String refused = null;
        if (sub == 4) {
            out.add(mailPage(r, m.intAt(1)));
            return;
        } else if (sub == 7 && id == 0) {
            for (Mail each : new ArrayList<>(mailOf(r))) if (refused == null) refused = takeMail(s, each, out);
        } else if (x == null) {
            refused = "邮件不存在";
        } else if (sub == 6 && x.pet != null) {
            petView(new Msg(1500).b(6), x.pet, out);
            return;
        } else if (sub == 6) {
            out.add(text(TEXT_NOTICE, x.title + "：" + (x.item != null ? x.item.name + "×" + x.item.count : x.silver + "银两")));
            return;
        } else if (sub == 8) {
            mailOf(r).remove(x);
        } else {
            refused = takeMail(s, x, out);
        }
        if (refused != null) out.add(text(TEXT_NOTICE, refused));
        out.add(mailPage(r, mailPages.getOrDefault(r.id, 1)));
    }

    // ---- team (windows 82, 80, 81) ------------------------------------------------

    static final class Team {
        Role leader;
        final List<Role> members = new ArrayList<>(), applicants = new ArrayList<>(), invited = new ArrayList<>();
    }

    static final List<Team> teams = new ArrayList<>();
    static final Set<Role> refusing = new HashSet<>();    // 1023 sub 13 on, 14 off (拒组)
    static final int TEAM_SIZE = 5, TEAM_PAGE_SIZE = 6;

    static Team teamOf(Role r) {
        for (Team t : teams) if (t.members.contains(r)) return t;
        return null;
    }

    static Session sessionOf(Role r) {
        for (Session o : sessions) if (o.player == r) return o;
        return null;
    }

    /** Sends a message to the role's client, if it is in the game: this client's reply or a push. */
    static void tell(Session s, Role r, Msg m, List<Msg> out) {
        Session o = sessionOf(r);
        if (o == s) out.add(m);
        else if (o != null) push(o, m);
    }

    /** The team to each member (and to the roles that left it, none), the applicants to the leader. */
    static void teamChanged(Session s, Team t, List<Role> gone, List<Msg> out) {
        Msg m = new Msg(1023).h(1).i(t.members.isEmpty() ? 0 : t.leader.id).b(t.members.size());
        for (Role r : t.members) m.s(r.name).i(r.id).h(r.col).h(r.row).i(r.sect).h(r.level);
        for (Role r : t.members) tell(s, r, m, out);
        for (Role r : gone) tell(s, r, new Msg(1023).h(1).i(0).b(0), out);
        if (t.members.isEmpty()) { teams.remove(t); return; }
        Msg a = new Msg(1023).h(2).b(t.applicants.size());
        for (Role r : t.applicants) a.i(r.id).s(r.name).h(r.level).i(r.stageId).i(r.sect);
        tell(s, t.leader, a, out);
    }

    static void team(Session s, Msg m, List<Msg> out) {
        Role me = s.player;
        if (me == null) return;
        int sub = m.intAt(0), id = m.intAt(1);
        Role other = roles.get(id);
        Team mine = teamOf(me), theirs = other == null ? null : teamOf(other);
        boolean leads = mine != null && mine.leader == me;
        List<Role> gone = new ArrayList<>();
        String said = null;
        if (sub == 50) {
            int pages = Math.max(1, (teams.size() + TEAM_PAGE_SIZE - 1) / TEAM_PAGE_SIZE), page = Math.max(1, Math.min(id, pages));
            List<Team> shown = teams.subList((page - 1) * TEAM_PAGE_SIZE, Math.min(teams.size(), page * TEAM_PAGE_SIZE));
            Msg list = new Msg(1023).h(50).b(pages).b(shown.size());
            for (Team t : shown) list.i(t.leader.id).s(t.leader.name).h(t.leader.level).b(t.members.size());
            out.add(list);
            return;
        } else if (sub == 0 && mine == null) {
            mine = new Team();
            mine.leader = me;
            mine.members.add(me);
            teams.add(mine);
            said = me.name + "创建了队伍";
        } else if ((sub == 15 || sub == 16) && mine == null) {
            for (Team t : new ArrayList<>(teams)) {
                if (sub == 16 ? t.applicants.remove(me) : t.leader.stageId == me.stageId && t.members.size() < TEAM_SIZE && !t.applicants.contains(me) && t.applicants.add(me)) {
                    tell(s, t.leader, text(TEXT_NOTICE, me.name + (sub == 15 ? "申请加入队伍" : "撤回了申请")), out);
                    teamChanged(s, t, List.of(), out);
                }
            }
            return;
        } else if (sub == 13 || sub == 14) {
            if (sub == 13) refusing.add(me); else refusing.remove(me);
            return;
        } else if (sub == 7 && (other == null || sessionOf(other) == null || other == me)) {
            said = "对方不在线";
        } else if (sub == 7 && refusing.contains(other) && theirs == null) {
            said = other.name + "拒绝组队";
        } else if (sub == 7 && leads && mine.applicants.contains(other) || sub == 7 && mine == null && theirs != null && theirs.invited.contains(me)) {
            Team t = mine != null ? mine : theirs;
            if (theirs != null && theirs != t || t.members.size() >= TEAM_SIZE) {
                said = "无法加入队伍";
            } else {
                Role joining = mine != null ? other : me;
                t.applicants.remove(joining);
                t.invited.remove(joining);
                t.members.add(joining);
                mine = t;
                said = joining.name + "加入了队伍";
            }
        } else if (sub == 7 && mine == null && theirs != null) {
            if (!theirs.applicants.contains(me)) theirs.applicants.add(me);
            mine = theirs;
            said = me.name + "申请加入" + theirs.leader.name + "的队伍";
        } else if (sub == 7 && (mine == null || leads) && theirs == null) {
            if (mine == null) {
                mine = new Team();
                mine.leader = me;
                mine.members.add(me);
                teams.add(mine);
            }
            if (!mine.invited.contains(other)) mine.invited.add(other);
            tell(s, other, new Msg(1023).h(3).i(me.id).s(me.name).h(me.level).b(mine.members.size()), out);
            said = me.name + "邀请" + other.name + "加入队伍";
        } else if (sub == 8 && other == me && mine != null || sub == 9 && id == me.id && mine != null) {
            mine.members.remove(me);
            gone.add(me);
            if (leads && !mine.members.isEmpty()) mine.leader = mine.members.get(0);
            said = me.name + "离开了队伍";
        } else if (sub == 8 && leads && mine.applicants.remove(other)) {
            tell(s, other, text(TEXT_NOTICE, me.name + "拒绝了你的申请"), out);
        } else if (sub == 8 && theirs != null && theirs.invited.remove(me)) {
            mine = theirs;
            said = me.name + "拒绝了邀请";
        } else if (sub == 9 && m.v.size() == 1 && leads) {
            mine.applicants.clear();
        } else if (sub == 11 && leads) {
            gone.addAll(mine.members);
            mine.members.clear();
            said = "队伍解散了";
        } else if ((sub == 12 || sub == 20) && leads && theirs == mine && other != me) {
            if (sub == 12) {
                mine.members.remove(other);
                gone.add(other);
            } else {
                mine.leader = other;
            }
            said = sub == 12 ? other.name + "被请出了队伍" : other.name + "成为了队长";
        } else if (sub == 23 && leads && theirs == mine && teamOf(roles.get(m.intAt(2))) == mine) {
            Role second = roles.get(m.intAt(2));
            Collections.swap(mine.members, mine.members.indexOf(other), mine.members.indexOf(second));
            said = other.name + "与" + second.name + "交换了位置";
        } else {
            out.add(text(TEXT_NOTICE, "无法进行此队伍操作"));
            return;
        }
        if (mine == null) {
            out.add(text(TEXT_NOTICE, said));
            return;
        }
        for (Role r : mine.members) if (said != null) tell(s, r, text(TEXT_NOTICE, said), out);
        for (Role r : gone) if (said != null) tell(s, r, text(TEXT_NOTICE, said), out);
        if (said != null && !mine.members.contains(me) && !gone.contains(me)) out.add(text(TEXT_NOTICE, said));
        teamChanged(s, mine, gone, out);
    }

    // ---- master and disciples (window 55) --------------------------------------------

    static final Map<Role, Role> masterOf = new HashMap<>();
    /** Open requests: {asked, asker, sub 1 (asker would be the master) or 4 (the disciple)}. */
    static final List<int[]> mentorAsks = new ArrayList<>();
    static final int MAX_DISCIPLES = 3;

    static List<Role> disciples(Role r) {
        List<Role> l = new ArrayList<>();
        for (Map.Entry<Role, Role> e : masterOf.entrySet()) if (e.getValue() == r) l.add(e.getKey());
        return l;
    }

    static Msg relationRow(Msg m, Role x) {
        return m.b(sessionOf(x) != null ? 1 : 0).i(x.id).b(x.level).b(x.sect).s(x.name);
    }

    static Msg relations(Role r) {
        Msg m = new Msg(1132).h(9).b(masterOf.containsKey(r) ? 1 : 0);
        if (masterOf.containsKey(r)) relationRow(m, masterOf.get(r));
        m.b(disciples(r).size());
        for (Role d : disciples(r)) relationRow(m, d);
        List<Role> team = teamOf(r) == null ? List.of() : teamOf(r).members;
        m.b(team.size() - (team.contains(r) ? 1 : 0));
        for (Role x : team) if (x != r) relationRow(m, x);
        return m;
    }

    static void mentor(Session s, Msg m, List<Msg> out) {
        Role me = s.player;
        if (me == null) return;
        int sub = m.intAt(0);
        Role other = roles.get(m.intAt(1));
        int[] ask = null;
        for (int[] a : mentorAsks) if (other != null && a[0] == me.id && a[1] == other.id && (a[2] == 1 ? sub == 2 || sub == 3 : sub == 5 || sub == 6)) ask = a;
        Role master = null, disciple = null;
        String said;
        if (sub == 9) {
            out.add(relations(me));
            return;
        } else if (other == null || other == me || (sub == 1 || sub == 4) && sessionOf(other) == null) {
            said = "对方不在线";
        } else if (sub == 1 || sub == 4) {
            master = sub == 1 ? me : other;
            disciple = sub == 1 ? other : me;
            if (masterOf.containsKey(disciple)) said = disciple.name + "已有师傅";
            else if (disciples(master).size() >= MAX_DISCIPLES) said = master.name + "的徒弟已满";
            else {
                mentorAsks.add(new int[] {other.id, me.id, sub});
                tell(s, other, new Msg(1132).h(sub).i(me.id).s(me.name), out);
                said = "已向" + other.name + "发出请求";
            }
            out.add(text(TEXT_NOTICE, said));
            return;
        } else if (ask != null) {
            mentorAsks.remove(ask);
            master = ask[2] == 1 ? other : me;
            disciple = ask[2] == 1 ? me : other;
            if (sub == 3 || sub == 6) said = me.name + "拒绝了请求";
            else if (masterOf.containsKey(disciple) || disciples(master).size() >= MAX_DISCIPLES) said = "无法结为师徒";
            else {
                masterOf.put(disciple, master);
                said = master.name + "收" + disciple.name + "为徒";
            }
        } else if (sub == 7 && masterOf.get(me) == other || sub == 8 && masterOf.get(other) == me) {
            master = sub == 7 ? other : me;
            disciple = sub == 7 ? me : other;
            masterOf.remove(disciple);
            said = disciple.name + "与" + master.name + "解除了师徒关系";
        } else {
            out.add(text(TEXT_NOTICE, "无法进行此操作"));
            return;
        }
        for (Role r : List.of(master, disciple)) {
            tell(s, r, text(TEXT_NOTICE, said), out);
            tell(s, r, relations(r), out);
        }
    }

    static List<Msg> process(Session s, List<Msg> in) {
        List<Msg> out = new ArrayList<>();
        synchronized (lock) {
            while (!s.out.isEmpty()) out.add(s.out.poll());
            for (Msg m : in) {
                log(" <- " + m);
                handle(s, m, out);
            }
        }
        for (Msg m : out) log(" -> " + m);
        return out;
    }

    // ---- friends and private chat ----

    static final Map<Integer, List<Integer>> friendsOf = new HashMap<>(), blacklistOf = new HashMap<>();
    // kills.get(a).get(b): how often b's side has beaten a in a PK battle (a's enemies)
    static final Map<Integer, Map<Integer, Integer>> kills = new HashMap<>();
    // the private lines between two roles, "name:text", by the pair's ids "low:high"
    static final Map<String, List<String>> privateLines = new HashMap<>();

    static String pair(Role a, Role b) { return Math.min(a.id, b.id) + ":" + Math.max(a.id, b.id); }

    static void keepPrivate(Role from, Role to, String text) {
        privateLines.computeIfAbsent(pair(from, to), k -> new ArrayList<>()).add(from.name + ":" + text);
    }

    /** The other side's player beat the role: one more kill on its enemies list. */
    static void killedBy(Role r, Battle b, int side) {
        for (Fighter f : b.units)
            if (f.kind == 1 && f.side != side) kills.computeIfAbsent(r.id, k -> new HashMap<>()).merge(f.id, 1, Integer::sum);
    }

    static boolean online(Role r) {
        for (Session o : sessions) if (o.player == r) return true;
        return false;
    }

    /** 1019 {B sub, B list, B n, n x {I id, S name, B online, H level, I affinity, B sect}}:
     *  list 0 friends and 1 blacklist (affinity: the private lines exchanged), 2 enemies (level
     *  and affinity: the kills by them and of them). */
    static Msg friendList(Role me, int sub, int list) {
        List<Integer> ids = list == 0 ? friendsOf.computeIfAbsent(me.id, k -> new ArrayList<>())
                : list == 1 ? blacklistOf.computeIfAbsent(me.id, k -> new ArrayList<>())
                : new ArrayList<>(kills.getOrDefault(me.id, Map.of()).keySet());
        Msg m = new Msg(1019).b(sub).b(list).b(ids.size());
        for (int id : ids) {
            Role o = roles.get(id);
            int level = list == 2 ? kills.get(me.id).get(id) : o.level;
            int affinity = list == 2 ? kills.getOrDefault(id, Map.of()).getOrDefault(me.id, 0)
                    : privateLines.getOrDefault(pair(me, o), List.of()).size();
            m.i(id).s(o.name).b(online(o) ? 1 : 0).h(level).i(affinity).b(o.sect);
        }
        return m;
    }

    /** After entering the game: the friends and the blacklist. */
    static void friendLists(Session s, List<Msg> out) {
        if (s.player == null) return;
        out.add(friendList(s.player, 0, 0));
        out.add(friendList(s.player, 0, 1));
    }

    /** 1019 {B sub, I id, S name}: 10 add a friend (NetworkManager.addFriend), 29 blacklist, 14
     *  remove a friend, 30 take off the blacklist, 18 remove an enemy; {B 34} the enemies. Each
     *  answers the lists it changed; an unknown player or oneself is a 2023 text. */
    static void friend(Session s, Msg m, List<Msg> out) {
        Role me = s.player;
        int sub = m.intAt(0);
        if (me == null) return;
        if (sub == 34) { out.add(friendList(me, sub, 2)); return; }
        Role o = roles.get(m.intAt(1));
        if (o == null || o == me) { out.add(text(TEXT_NOTICE, "没有这个玩家")); return; }
        List<Integer> friends = friendsOf.computeIfAbsent(me.id, k -> new ArrayList<>());
        List<Integer> black = blacklistOf.computeIfAbsent(me.id, k -> new ArrayList<>());
        Integer id = o.id;
        if (sub == 10 || sub == 29) {
            (sub == 10 ? black : friends).remove(id);
            if (!(sub == 10 ? friends : black).contains(id)) (sub == 10 ? friends : black).add(id);
        } else if (sub == 14) friends.remove(id);
        else if (sub == 30) black.remove(id);
        else if (sub == 18 && kills.containsKey(me.id)) kills.get(me.id).remove(id);
        if (sub == 18) { out.add(friendList(me, sub, 2)); return; }
        if (sub != 30) out.add(friendList(me, sub, 0));
        if (sub != 14) out.add(friendList(me, sub, 1));
    }

    /** 1065 {B 1, I friend}: the private lines with the friend, each a 2025 text (the history of
     *  FriendScreen2); none is a 2023 text. {B 2, I friend} (its unread lines were read) needs no
     *  answer. */
    static void history(Session s, Msg m, List<Msg> out) {
        Role me = s.player, o = roles.get(m.intAt(1));
        if (me == null || m.intAt(0) != 1) return;
        List<String> lines = o == null ? List.of() : privateLines.getOrDefault(pair(me, o), List.of());
        if (lines.isEmpty()) out.add(text(TEXT_NOTICE, "没有聊天记录"));
        for (String line : lines) out.add(text(2025, line));
    }

    // ---- pet market (the pet shop 71 over its categories 36, the pet sale 111) ------

    /** A pet on sale: the pet, its seller (0: the pet seller NPC's own stock) and the price. */
    static final class Sale {
        final Pet pet;
        final Role seller;
        final int price;

        Sale(Pet pet, Role seller, int price) { this.pet = pet; this.seller = seller; this.price = price; }
    }

    // the client's page size unless its options change it (Config.pageSize)
    static final int PET_SELLER = 10005, SALE_FEE = 10000, SHOP_PAGE = 6;
    static final List<Sale> market = new ArrayList<>();
    static {
        int[] prices = {300, 800, 5000};
        for (int kind = 0; kind < PET_NAMES.length; kind++) market.add(new Sale(newPet(kind, 10 * kind + 1), null, prices[kind]));
    }

    /** A row as PetShopPanel and PetSalePage read it (13 values): seller id, pet id, colour, level,
     *  count, price, animation, name, 0, 0, flags (2: no count shown), seller's name, icon. */
    static Msg saleRow(Msg m, Sale sale) {
        Pet p = sale.pet;
        return m.i(sale.seller == null ? PET_SELLER : sale.seller.id).i(p.id).i(0).i(p.level).b(1).i(sale.price)
                .i(PET_ANIMS[p.kind]).s(p.name).i(0).i(0).b(2).s(sale.seller == null ? "宠物商人" : sale.seller.name).i(0);
    }

    /** {B sub, I npc, H page, H pages, B 0, B n, n x row}: one page of the given sales. */
    static Msg salePage(int sub, List<Sale> sales, int page, int size) {
        size = Math.max(1, size);
        int pages = Math.max(1, (sales.size() + size - 1) / size);
        page = Math.min(Math.max(1, page), pages);
        List<Sale> shown = sales.subList(Math.min(sales.size(), (page - 1) * size), Math.min(sales.size(), page * size));
        Msg m = new Msg(1138).b(sub).i(PET_SELLER).h(page).h(pages).b(0).b(shown.size());
        for (Sale sale : shown) saleRow(m, sale);
        return m;
    }

    /** The pets on sale that the shop's filters let through: sub 3 {I npc, H category * 10 +
     *  grade, H lowest level (-1 any), H page, B size}; sub 22 (search) {I npc, H type * 10 + 9,
     *  H carry level (-1 any), H level band's top (-1 any), H page, B size}. */
    static List<Sale> onSale(Msg m) {
        int sub = m.intAt(0), level = m.intAt(sub == 3 ? 3 : 4), band = sub == 22 ? m.intAt(4) : -1;
        List<Sale> l = new ArrayList<>();
        for (Sale sale : market) {
            int lv = sale.pet.level;
            if (sub == 3 && lv >= level || sub == 22 && (level < 0 || lv <= level) && (band < 0 || lv > band - 10 && lv <= band)) l.add(sale);
        }
        return l;
    }

    /** The role's own pets on sale (the sale page 111). */
    static List<Sale> salesOf(Role r) {
        List<Sale> l = new ArrayList<>();
        for (Sale sale : market) if (sale.seller == r) l.add(sale);
        return l;
    }

    /** 1138: 3 and 22 a page of pets on sale (the shop 71); 4 {I pet, I npc, H 0, I price, I 0}
     *  buys one: the silver goes to its seller less the dealer's fee of 10000 (none for the pet
     *  seller's own), the pet to the buyer (1130, 1090, the page again), or a text when the silver
     *  is short; 1 {I pet, I 0, B 3, I npc, B 1, I price, I 0} puts one of the role's pets (not out
     *  to fight) on sale ({B 7, ..., the row} to the sale page, and the pets); 2 {I pet, B 3,
     *  I npc} takes it back ({B 14, I pet} and the pets). */
    static void petMarket(Session s, Msg m, List<Msg> out) {
        int sub = m.intAt(0);
        Role r = s.player;
        if (r == null) return;
        if (sub == 3 || sub == 22) { out.add(salePage(sub, onSale(m), m.intAt(sub == 3 ? 4 : 5), m.intAt(sub == 3 ? 5 : 6))); return; }
        if (sub == 1 && m.intAt(3) == 1) { consign(s, m, out); return; }
        Sale sale = null;
        Pet own = findPet(s, m.intAt(1));
        for (Sale o : market) if (o.pet.id == m.intAt(sub == 8 ? 3 : 1)) sale = o;
        if (sub == 8) {
            petView(new Msg(1138).b(8), sale == null ? null : sale.pet, out);
            return;
        }
        if (sub == 4 && sale != null && sale.seller != r) {
            if (sheet(r).silver < sale.price) { out.add(text(TEXT_NOTICE, "银两不足，买不起" + sale.pet.name)); return; }
            market.remove(sale);
            sheet(r).silver -= sale.price;
            sale.pet.state = 0;
            pets(r).add(sale.pet);
            if (sale.seller != null) {
                sheet(sale.seller).silver += Math.max(0, sale.price - SALE_FEE);
                for (Session o : sessions) if (o.player == sale.seller) push(o, playerProperties(new Msg(1090).b(0), sale.seller));
            }
            out.add(petList(r, 0));
            out.add(playerProperties(new Msg(1090).b(0), r));
            out.add(salePage(3, market, 1, SHOP_PAGE));
        } else if (sub == 1 && own != null && own.state != 1 && m.intAt(6) > 0) {
            pets(r).remove(own);
            market.add(sale = new Sale(own, r, m.intAt(6)));
            out.add(saleRow(new Msg(1138).b(7).i(PET_SELLER).h(1).h(1).b(0).b(1), sale));
            out.add(petList(r, 0));
        } else if (sub == 2 && sale != null && sale.seller == r) {
            market.remove(sale);
            pets(r).add(sale.pet);
            out.add(new Msg(1138).b(14).i(sale.pet.id));
            out.add(petList(r, 0));
        } else {
            out.add(text(TEXT_NOTICE, "这只宠物不能买卖"));
        }
    }

    // ---- item consignment (window 70 from the pet seller's option 寄售物品) ----------

    // the items on sale: the item (its count the count put up) and {seller id, price}
    static final Map<Item, int[]> consigned = new LinkedHashMap<>();

    /** 1138 {B 1, I item, I 0, B 1, I npc, I count, I price, I 0} (SellItemScreen's 确定): the
     *  count is taken out of the bag (the whole item when it is all of it) and kept on sale at the
     *  price; answered by the bag and a text. Worn, locked or missing items, a count beyond the
     *  stack and a price of 0 are refused. */
    static void consign(Session s, Msg m, List<Msg> out) {
        Item it = findItem(s.player, m.intAt(1));
        int count = m.intAt(5), price = m.intAt(6);
        String refused = it == null || it.worn == 1 || it.bag != 50 || (it.flags & 0x2) != 0 ? "此物品不可寄售"
                : count < 1 || count > it.count ? "数量不对" : price <= 0 ? "请输入寄售价格" : null;
        if (refused != null) { out.add(text(TEXT_NOTICE, refused)); return; }
        Item sold = it;
        if (count < it.count) {
            sold = new Item(it.code, it.name, it.icon, 0, count, it.flags, it.price);
            it.count -= count;
        } else itemsOf(s.player).remove(it);
        consigned.put(sold, new int[] {s.player.id, price});
        worked(s, 3, sold.name + "x" + count + "已寄售，售价" + price + "银两", out);
    }

    // ---- guild, PK asks, rankings, viewing a player -----------------------------

    /** The roles that have entered the game at least once (the rankings and the guilds list them). */
    static List<Role> knownRoles() {
        List<Role> l = new ArrayList<>();
        for (Role r : roles.values()) if (sheets.containsKey(r.id)) l.add(r);
        return l;
    }

    /** 1530 {B tab, B page, B size} (TowerUpgradePanel): the page of a ranking of every role
     *  that has played, 0 by silver, 1 by level, 2 by the sum of the five stats:
     *  {B tab, B pages, B n, n x {S name, I value, I sect, I race (1-based)}}. */
    static void ranking(Session s, Msg m, List<Msg> out) {
        int tab = m.intAt(0), page = Math.max(1, m.intAt(1)), size = Math.max(1, m.intAt(2));
        List<Role> l = knownRoles();
        List<int[]> rows = new ArrayList<>();
        for (Role r : l) {
            Sheet h = sheet(r);
            int value = tab == 0 ? h.silver : tab == 1 ? r.level : Arrays.stream(h.stats).sum();
            rows.add(new int[] {value, r.id});
        }
        rows.sort((x, y) -> y[0] != x[0] ? y[0] - x[0] : x[1] - y[1]);
        int from = Math.min(rows.size(), (page - 1) * size), to = Math.min(rows.size(), page * size);
        Msg r = new Msg(1530).b(tab).b((rows.size() + size - 1) / size).b(to - from);
        for (int[] row : rows.subList(from, to)) {
            Role p = roles.get(row[1]);
            r.s(p.name).i(row[0]).i(p.sect).i(p.race() + 1);
        }
        out.add(r);
    }

    /** A guild: its members by role id with their rank (1 帮主 .. 9 见习帮众, GameText.guildTitles),
     *  the applicants, the notice, the silver donated and the news lines (page 52). */
    static final class Guild {
        final String name;
        final Map<Integer, Integer> ranks = new LinkedHashMap<>();
        final List<Integer> applicants = new ArrayList<>();
        final List<String> news = new ArrayList<>();
        final Map<Integer, Integer> donations = new HashMap<>();
        String notice = "";
        int funds;

        Guild(String name) { this.name = name; }
    }

    static final List<Guild> guilds = new ArrayList<>();

    static Guild guildOf(Role r) {
        for (Guild g : guilds) if (g.ranks.containsKey(r.id)) return g;
        return null;
    }

    static int guildRank(Role r) {
        Guild g = guildOf(r);
        return g == null ? 0 : g.ranks.get(r.id);
    }

    static Session sessionOf(int roleId) {
        for (Session o : sessions) if (o.player != null && o.player.id == roleId) return o;
        return null;
    }

    /** 1090 to the role's client when it is online (its rank 9 or guild state 21 changed). */
    static void pushSheet(int roleId, Session s, List<Msg> out) {
        Session o = sessionOf(roleId);
        if (o == s) pushSheet(s, out);
        else if (o != null) push(o, playerProperties(new Msg(1090).b(0), o.player));
    }

    /** Page of a roster (the members or the applicants, by role id): {B pages, B page, B n,
     *  n x {I id, S name, I rank (applicants: race * 100 + sect), I level, I online}}. */
    static Msg roster(Msg r, Guild g, List<Integer> ids, int page, int size, boolean members) {
        size = Math.max(1, size);
        int pages = Math.max(1, (ids.size() + size - 1) / size);
        page = Math.min(Math.max(1, page), pages);
        List<Integer> shown = ids.subList((page - 1) * size, Math.min(ids.size(), page * size));
        r.b(pages).b(page).b(shown.size());
        for (int id : shown) {
            Role p = roles.get(id);
            r.i(id).s(p.name).i(members ? g.ranks.get(id) : (p.race() + 1) * 100 + p.sect).i(p.level).i(sessionOf(id) != null ? 1 : 0);
        }
        return r;
    }

    /** The hall's pages: 1137 {B 1, S name, members' page, B k, k x S news (the last five)}, and
     *  for ranks 1-4 the applicants' first page 1140 {B 1, applicants' page}. */
    static void hall(Session s, Guild g, int page, int size, List<Msg> out) {
        Msg r = roster(new Msg(1137).b(1).s(g.name), g, new ArrayList<>(g.ranks.keySet()), page, size, true);
        List<String> news = g.news.subList(Math.max(0, g.news.size() - 5), g.news.size());
        r.b(news.size());
        for (String line : news) r.s(line);
        out.add(r);
        if (guildRank(s.player) <= 4) out.add(roster(new Msg(1140).b(1), g, g.applicants, 1, size, false));
    }

    /** 1137 {B 1, B page, B size} (dial 7: the guild hall), {B 2, I member} (a member's detail:
     *  {B 2, I id, S name, H level, I race (1-based) * 100 + sect, I joined yymmdd, B rank, H donated
     *  (in thousands), H the guild's funds (in thousands), I donated, I 0, I 100000, I appearance,
     *  I equipment, I 0, I 0, I 0, I 0}); 1140 {B 1, B page, B size} the applicants. */
    static void guildPage(Session s, Msg m, List<Msg> out) {
        Guild g = s.player == null ? null : guildOf(s.player);
        if (g == null) { out.add(text(TEXT_NOTICE, "你还没有加入帮派，可找帮派总管创建或申请")); return; }
        Role p = roles.get(m.intAt(1));
        if (m.cmd == 1140) out.add(roster(new Msg(1140).b(1), g, g.applicants, m.intAt(1), m.intAt(2), false));
        else if (m.intAt(0) == 1) hall(s, g, m.intAt(1), m.intAt(2), out);
        else if (p != null && g.ranks.containsKey(p.id)) {
            int given = g.donations.getOrDefault(p.id, 0);
            out.add(new Msg(1137).b(2).i(p.id).s(p.name).h(p.level).i((p.race() + 1) * 100 + p.sect).i(261212).b(g.ranks.get(p.id))
                    .h(given / 1000).h(g.funds / 1000).i(given).i(0).i(100000).i(p.appearance).i(p.equipment()).i(0).i(0).i(0).i(0));
        } else out.add(text(TEXT_NOTICE, "该成员已不在帮中"));
    }

    /** 1107 (members page 54, notice panel 53, dial 7): 3 leave (the leader's leaving hands the
     *  guild to the next member, or ends it), 4 {B page, B size, I id} kick, 10 {I silver} donate,
     *  16 {I id} hand over the leader's seat, 20 {S text} the notice, 21 {I id, B rank, B page,
     *  B size} appoint, 26 / 28 {I id} turn away / take in an applicant. Ranks 1-4 manage, the
     *  leader alone hands over; each change is answered with the hall's page, 1090 to the roles
     *  whose rank changed and a 2023 text. */
    static void guild(Session s, Msg m, List<Msg> out) {
        if (guildInvite(s, m, out)) return;
        Role me = s.player;
        Guild g = me == null ? null : guildOf(me);
        int sub = m.intAt(0), rank = me == null ? 0 : guildRank(me);
        if (g == null) { out.add(text(TEXT_NOTICE, "你还没有加入帮派")); return; }
        int id = sub == 4 ? m.intAt(3) : m.intAt(1);
        Role p = roles.get(id);
        int page = sub == 4 ? m.intAt(1) : sub == 21 ? m.intAt(3) : 1, size = sub == 4 ? m.intAt(2) : sub == 21 ? m.intAt(4) : 5;
        if (sub == 3) {
            g.ranks.remove(me.id);
            g.news.add(me.name + "脱离了帮派");
            if (g.ranks.isEmpty()) guilds.remove(g);
            else if (rank == 1) {
                int next = g.ranks.keySet().iterator().next();
                g.ranks.put(next, 1);
                pushSheet(next, s, out);
            }
            pushSheet(s, out);
            out.add(text(TEXT_NOTICE, "你已脱离" + g.name));
            return;
        }
        if (sub == 10) {
            Sheet h = sheet(me);
            int amount = m.intAt(1);
            if (amount <= 0 || amount > h.silver) { out.add(new Msg(1107).b(10)); out.add(text(TEXT_NOTICE, "银两不足")); return; }
            h.silver -= amount;
            g.funds += amount;
            g.donations.merge(me.id, amount, Integer::sum);
            g.news.add(me.name + "捐献了" + amount + "两银子");
            pushSheet(s, out);
            out.add(new Msg(1107).b(10));
            out.add(text(TEXT_NOTICE, "捐献成功，帮派资金" + g.funds + "两"));
            return;
        }
        if (sub == 20) {
            if (rank < 1 || rank > 6 || rank == 5) { out.add(text(TEXT_NOTICE, "你无权修改告示")); return; }
            g.notice = m.strAt(1);
            g.news.add(me.name + "修改了帮派告示");
            out.add(new Msg(1107).b(20));
            out.add(text(TEXT_NOTICE, "告示已发布"));
            return;
        }
        boolean applicant = (sub == 26 || sub == 28) && g.applicants.contains(id);
        boolean member = (sub == 4 || sub == 16 || sub == 21) && g.ranks.containsKey(id) && id != me.id;
        if (rank < 1 || rank > 4 || sub == 16 && rank != 1 || p == null || !applicant && !member
                || member && sub != 16 && g.ranks.get(id) <= rank) {
            out.add(text(TEXT_NOTICE, "无法执行该操作"));
            return;
        }
        if (sub == 28 && guildOf(p) != null) { g.applicants.remove((Integer) id); out.add(text(TEXT_NOTICE, p.name + "已加入别的帮派")); }
        else if (sub == 28 || sub == 26) {
            g.applicants.remove((Integer) id);
            if (sub == 28) { g.ranks.put(id, 9); g.news.add(p.name + "加入了帮派"); }
            out.add(text(TEXT_NOTICE, sub == 28 ? p.name + "已成为见习帮众" : "已拒绝" + p.name));
        } else if (sub == 4) {
            g.ranks.remove(id);
            g.news.add(p.name + "被开除出帮派");
            out.add(text(TEXT_NOTICE, "已开除" + p.name));
        } else if (sub == 16) {
            g.ranks.put(id, 1);
            g.ranks.put(me.id, 3);
            g.news.add(me.name + "把帮主之位禅让给" + p.name);
            pushSheet(s, out);
        } else {
            int to = m.intAt(2);
            if (to <= rank || to > 9) { out.add(text(TEXT_NOTICE, "无法任命该职务")); return; }
            g.ranks.put(id, to);
            g.news.add(p.name + "被任命为第" + to + "级职务");
            out.add(text(TEXT_NOTICE, "任命成功"));
        }
        pushSheet(id, s, out);
        hall(s, g, page, size, out);
    }

    // Invited role id -> the role that invited it into its guild (1107 sub 29), until it answers.
    static final Map<Integer, Integer> guildInvites = new HashMap<>();

    /** 1107 {B 29, I player} (招收, the nearby players 15 in mode 6): ranks 1-4 invite a role in
     *  no guild, which is asked 1107 {B 29, I inviter, S inviter's name, S guild}; its yes {B 30,
     *  I inviter} makes it 见习帮众 of the inviter's guild (1090 to it), its no {B 25, I inviter}
     *  is told to the inviter; 2023 texts to both. False for the other subs. */
    static boolean guildInvite(Session s, Msg m, List<Msg> out) {
        int sub = m.intAt(0);
        Role me = s.player, p = roles.get(m.intAt(1));
        if (me == null || sub != 29 && sub != 30 && sub != 25) return false;
        Guild mine = guildOf(me), theirs = p == null ? null : guildOf(p);
        Session o = sessionOf(m.intAt(1));
        String said;
        if (sub == 29 && (guildRank(me) < 1 || guildRank(me) > 4)) said = mine == null ? "你还没有加入帮派" : "你无权招收成员";
        else if (sub == 29 && (o == null || o == s)) said = "对方不在线";
        else if (sub == 29 && theirs != null) said = p.name + "已经加入了帮派";
        else if (sub == 29) {
            guildInvites.put(p.id, me.id);
            push(o, new Msg(1107).b(29).i(me.id).s(me.name).s(mine.name));
            said = "已邀请" + p.name + "加入" + mine.name;
        } else if (p == null || !Integer.valueOf(p.id).equals(guildInvites.remove(me.id))) said = "邀请已失效";
        else if (sub == 25) {
            tell(s, p, text(TEXT_NOTICE, me.name + "拒绝了加入" + (theirs == null ? "帮派" : theirs.name) + "的邀请"), out);
            said = "你拒绝了邀请";
        } else if (mine != null || theirs == null) said = mine != null ? "你已经加入了帮派" : "该帮派已不存在";
        else {
            theirs.ranks.put(me.id, 9);
            theirs.applicants.remove((Integer) me.id);
            theirs.news.add(me.name + "加入了帮派");
            pushSheet(s, out);
            tell(s, p, text(TEXT_NOTICE, me.name + "加入了" + theirs.name), out);
            said = "你已成为" + theirs.name + "的见习帮众";
        }
        out.add(text(TEXT_NOTICE, said));
        return true;
    }

    // The guild steward: creating a guild, applying to one (both ask for a guild name), the notice
    // (1107 {B 0|1, S notice}: 1 where the rank may edit it) and a donation (1107 {B 3}).
    static final int GUILD_NPC = 10010;   // in the list npcs
    static final Map<Session, Integer> guildAsks = new HashMap<>();

    /** 2032 at the guild steward (false for other NPCs): entries 1 create and 2 apply ask for the
     *  name (text and input row), the input brings it; 3 the notice, 4 a donation (the answer
     *  opens the notice panel 53 over the dialog). */
    static boolean guildDesk(Session s, Msg m, List<Msg> out) {
        Npc npc = talking.get(s);
        if (npc == null || npc.id != GUILD_NPC || s.player == null) return false;
        Role me = s.player;
        int entry = m.intAt(4);
        String name = m.strAt(6).trim();
        Guild mine = guildOf(me), named = null;
        for (Guild g : guilds) if (g.name.equals(name)) named = g;
        Msg d = new Msg(2032).b(0);
        String say;
        if ((entry == 1 || entry == 2) && mine == null) {
            guildAsks.put(s, entry);
            row(d, npc, 0, 0, ROW_TEXT, entry == 1 ? "请输入新帮派的名称：" : "请输入要加入的帮派名称：");
            row(d, npc, 8, ENTRY_INPUT, ROW_INPUT, "确定");
            out.add(row(d, npc, 0, 0, ROW_END, ""));
            return true;
        }
        if (entry == ENTRY_INPUT && mine == null && guildAsks.get(s) != null && !name.isEmpty()) {
            if (guildAsks.remove(s) == 1 && named == null) {
                Guild g = new Guild(name);
                g.ranks.put(me.id, 1);
                g.news.add(me.name + "创建了帮派" + name);
                guilds.add(g);
                pushSheet(s, out);
                say = "恭喜，" + name + "成立了！";
            } else if (named != null && !named.applicants.contains(me.id)) {
                named.applicants.add(me.id);
                say = "已向" + name + "递交申请，请等候帮主答复。";
            } else say = named == null ? "没有这个帮派。" : "帮派" + name + "已经存在。";
        } else if (entry == 3 && mine != null) {
            int rank = guildRank(me);
            say = "这是" + mine.name + "的告示。";
            out.add(new Msg(1107).b(rank >= 1 && rank <= 4 || rank == 6 ? 1 : 0).s(mine.notice));
        } else if (entry == 4 && mine != null) {
            say = "为" + mine.name + "捐献银两。";
            out.add(new Msg(1107).b(3));
        } else say = mine == null ? "你还没有加入帮派。" : "你已经是" + mine.name + "的人了。";
        row(d, npc, 0, 0, ROW_TEXT, npc.name + "：" + say);
        out.add(0, row(d, npc, 0, 0, ROW_END, ""));
        return true;
    }

    // Asked role id -> the role that challenged it (PK or spar), until it answers.
    static final Map<Integer, Integer> challenges = new HashMap<>();

    /** 1158 {B 5, I me, I target} (PK) and 1157 {B 2, I me, I target} (spar, 切磋) ask the target
     *  (1158 {B 5, I challenger, S name} / 1157 {B 2, I challenger, S name}); its yes, 1158 {B 6,
     *  I me, I challenger} or 1157 {B 3, I me, I challenger}, starts the pet battle for both
     *  (section "pet battle"). A challenger gone or an answer to no challenge: a 2023 text. */
    static void challenge(Session s, Msg m, List<Msg> out) {
        int sub = m.intAt(0);
        Session other = sessionOf(m.intAt(2));
        if (s.player == null) return;
        if (sub == (m.cmd == 1158 ? 5 : 2)) {
            if (other == null || other == s) { out.add(text(TEXT_NOTICE, "对方不在线")); return; }
            challenges.put(other.player.id, s.player.id);
            push(other, new Msg(m.cmd).b(sub).i(s.player.id).s(s.player.name));
            out.add(text(TEXT_NOTICE, "已向" + other.player.name + "发出" + (m.cmd == 1158 ? "PK" : "切磋") + "邀请"));
        } else if (sub == (m.cmd == 1158 ? 6 : 3) && other != null
                && Integer.valueOf(other.player.id).equals(challenges.get(s.player.id))) {
            challenges.remove(s.player.id);
            tournamentKills.merge(other.player.id, 1, Integer::sum);
            List<Msg> toChallenger = new ArrayList<>();
            pk(other, new Msg(1158).b(5).i(other.player.id).i(s.player.id), toChallenger);
            for (Msg x : toChallenger) push(other, x);
        } else out.add(text(TEXT_NOTICE, "挑战已失效"));
    }

    // Role id -> the challenges it has won its way into (a challenge answered yes), the kills the
    // tournament window (113) and its ranking (403) count.
    static final Map<Integer, Integer> tournamentKills = new HashMap<>();
    static final Set<Integer> entrants = new LinkedHashSet<>();

    /** Seconds until the next tournament, which starts on every full hour. */
    static int tournamentIn() { return (int) (3600 - System.currentTimeMillis() / 1000 % 3600); }

    /** 1518 (GuildPanel, 113): {B 1} enters the player (the yes to the tournament's call), {B 2}
     *  its record {B 2, B 0, H seconds to the start, H kills}, {B 3, B round 0-2, B page, B 5} the
     *  pairings of the entrants (every role in the game when none has entered), round r pairing
     *  the entrants in order of kills, then id: {B 3, B round, B pages, B n, H seconds, n x {S, S},
     *  S the one left over or ""}, five pairs a page. */
    static void tournament(Session s, Msg m, List<Msg> out) {
        int sub = m.intAt(0);
        if (s.player == null) return;
        if (sub == 1) { entrants.add(s.player.id); out.add(text(TEXT_NOTICE, "你已报名参加PK赛")); return; }
        if (sub == 2) { out.add(new Msg(1518).b(2).b(0).h(Math.min(tournamentIn(), 32767)).h(tournamentKills.getOrDefault(s.player.id, 0))); return; }
        if (sub != 3) return;
        List<Role> l = new ArrayList<>();
        for (Role r : knownRoles()) if (entrants.isEmpty() || entrants.contains(r.id)) l.add(r);
        l.sort((x, y) -> tournamentKills.getOrDefault(y.id, 0) - tournamentKills.getOrDefault(x.id, 0) != 0 ? tournamentKills.getOrDefault(y.id, 0) - tournamentKills.getOrDefault(x.id, 0) : x.id - y.id);
        l = l.subList(0, Math.min(l.size(), Math.max(1, l.size() >> m.intAt(1))));
        int pairs = l.size() / 2, pages = Math.max(1, (pairs + 4) / 5), page = Math.min(Math.max(1, m.intAt(2)), pages);
        int from = (page - 1) * 5, to = Math.min(pairs, page * 5);
        Msg r = new Msg(1518).b(3).b(m.intAt(1)).b(pages).b(to - from).h(Math.min(tournamentIn(), 32767));
        for (int k = from; k < to; k++) r.s(l.get(2 * k).name).s(l.get(2 * k + 1).name);
        out.add(r.s(l.size() % 2 == 1 && page == pages ? l.get(l.size() - 1).name : ""));
    }

    /** 1139 {B 1, B 1} (the task events' ranking row) opens the tournament ranking (403) in mode
     *  2 (this tournament), {B k, B 0} in mode 1 (the player's own record): {B 1, B mode}. 1509
     *  {B 1, B mode, B 9, B page} (GuildRankPage): mode 1 {B 1, B 1, I all kills * 10, I this
     *  tournament's, I usable, I seconds to the start, I kills}; modes 2 and 3 the roles by kills
     *  (3: all tournaments, with the level added), seven a page: {B 1, B mode, B n, B pages - 1,
     *  n x {B rank 0-based, S name, I score}}. */
    static void guildRanking(Session s, Msg m, List<Msg> out) {
        if (s.player == null) return;
        int mode = m.intAt(1);
        if (m.cmd == 1139) { out.add(new Msg(1139).b(1).b(mode == 1 ? 2 : 1)); return; }
        int mine = 10 * tournamentKills.getOrDefault(s.player.id, 0);
        if (mode == 1) { out.add(new Msg(1509).b(1).b(1).i(mine).i(mine).i(mine).i(tournamentIn()).i(mine / 10)); return; }
        List<int[]> rows = new ArrayList<>();
        for (Role r : knownRoles()) rows.add(new int[] {10 * tournamentKills.getOrDefault(r.id, 0) + (mode == 3 ? r.level : 0), r.id});
        rows.sort((x, y) -> y[0] != x[0] ? y[0] - x[0] : x[1] - y[1]);
        int pages = Math.max(1, (rows.size() + 6) / 7), page = Math.min(Math.max(1, m.intAt(3)), pages);
        List<int[]> shown = rows.subList((page - 1) * 7, Math.min(rows.size(), page * 7));
        Msg r = new Msg(1509).b(1).b(mode).b(shown.size()).b(pages - 1);
        for (int k = 0; k < shown.size(); k++) r.b((page - 1) * 7 + k).s(roles.get(shown.get(k)[1]).name).i(shown.get(k)[0]);
        out.add(r);
    }

    /** 1303 {B 1, I role} (查看): the role's record as SectPanel.setData reads it: {I id, S name,
     *  I 0, I sect, I level, S guild, I popularity (its titles worn), S spouse, I 0, I deity (sum
     *  of stats), I 0, I 0, B n, n x {I count, I slot 1-12, S name, I level, I item id, I icon}}
     *  with the worn equipment; an unknown role gets a 2023 text. */
    static void viewRole(Session s, Msg m, List<Msg> out) {
        Role p = roles.get(m.intAt(1));
        if (p == null || !sheets.containsKey(p.id)) { out.add(text(TEXT_NOTICE, "没有这个玩家")); return; }
        Guild g = guildOf(p);
        List<Item> worn = new ArrayList<>();
        for (Item it : itemsOf(p)) if (it.worn == 1) worn.add(it);
        Msg r = new Msg(1303).i(p.id).s(p.name).i(0).i(p.sect).i(p.level).s(g == null ? "无" : g.name)
                .i(titleOf(p).isEmpty() ? 0 : 1).s("无").i(0).i(Arrays.stream(sheet(p).stats).sum()).i(0).i(0).b(worn.size());
        for (Item it : worn) r.i(it.count).i(it.slot).s(it.name).i(1).i(it.id).i(it.icon);
        out.add(r);
    }

    // ---- stall ----------------------------------------------

    /** A role's stall: its name, whether it is set up, and what is up for sale at which price
     *  (item or pet id -> price). The market keeper of 长安西区 (STALL_STAGE, NPC 10020, option
     *  摆摊) sets it up; while it is set up and the role stands there, property 0 has bit 8 (the
     *  client keeps the role in place, shows the name, property 13, over it, offers the main
     *  dial's 摆摊 and the other players' popup 摊位). 收摊 takes it down. */
    static final class Stall {
        String name = "";
        boolean open;
        final Map<Integer, Integer> items = new LinkedHashMap<>(), pets = new LinkedHashMap<>();
        /** services up: craft * 1000 + level -> price */
        final Map<Integer, Integer> services = new LinkedHashMap<>();
    }

    /** The crafts a stall may offer as a service, and the kind the buyer's page 214 hands to the
     *  repair window (105 make equipment, 106 repair, 109 tailor, 110 alchemy). */
    static final Map<Integer, Integer> SERVICES = Map.of(30004, 105, 30005, 106, 30008, 109, 30009, 110);
    /** The sessions that were sent their service crafts (1731 sub 21; the client adds them up). */
    static final Set<Session> servicesSent = new HashSet<>();

    /** The highest level at which the role offers a craft's service: ten per level of the craft. */
    static int serviceLevel(Role r, int craft) {
        Skill k = find(List.of(CRAFTS), craft);
        return k == null || !SERVICES.containsKey(craft) ? -1 : 10 * skillLevel(r.level, k);
    }

    static final int STALL_STAGE = 10001, STALL_FLAG = 8;
    static final Map<Integer, Stall> stalls = new HashMap<>();

    static Stall stallOf(Role r) {
        return stalls.computeIfAbsent(r.id, k -> {
            Stall st = new Stall();
            st.name = r.name + "的摊位";
            return st;
        });
    }

    static int stallFlag(Role r) {
        return r.stageId == STALL_STAGE && stallOf(r).open ? STALL_FLAG : 0;
    }

    /** The market keeper's 摆摊 (2032): the stall is set up where the role stands. */
    static void setUpStall(Session s, List<Msg> out) {
        if (s.player == null || s.player.stageId != STALL_STAGE) return;
        stallOf(s.player).open = true;
        pushSheet(s, out);
        for (Session o : onStage(s, s.player.stageId)) push(o, actor(s.player));
    }

    /** Adds property 0 (the stall bit) and, with the bit, 13 (the stall's name, which the client
     *  shows over the role) to the property list whose count is value at. */
    static Msg stallProperties(Msg m, int at, Role r, boolean own) {
        int flag = stallFlag(r), n = flag == 0 ? 1 : 2;
        m.v.set(at, (byte) ((Byte) m.v.get(at) + n));
        m.b(0).i(flag | (own ? sheet(r).flags : 0));
        return flag == 0 ? m : m.b(13).s(stallOf(r).name);
    }

    /** The market keeper of 长安西区, who sets up stalls. */
    static Npc marketKeeper() {
        Npc n = new Npc(10020, 3, 6, "市场管理员", "想做买卖就在这里摆摊吧。", null, new String[] {"摆摊"},
                new String[] {"摊位支好了，操作菜单的第一项就是你的摊位。"}, new int[] {205});
        n.stage = STALL_STAGE;
        return n;
    }

    /** 1731 {B sub, ...}: the owner's 3 {S name} open, 5 {I id, I price, B kind} put up, 6 {I id,
     *  B kind} take down, 7 close (kind 0 item, 1 pet, 2 service: id craft * 1000 + level);
     *  another's (window 210) 1/2/8 {I owner} its items, pets, services, 4 {I owner, I id,
     *  B kind} buy. */
    static void stall(Session s, Msg m, List<Msg> out) {
        Role r = s.player;
        if (r == null) return;
        Stall st = stallOf(r);
        int sub = m.intAt(0);
        if (sub == 3) {
            String name = m.strAt(1).trim();
            if (stallFlag(r) == 0) out.add(text(TEXT_NOTICE, "请先找市场管理员摆摊"));
            else if (name.isEmpty() || name.length() > 8) out.add(text(TEXT_NOTICE, "摊位名称长度不对"));
            else {
                st.name = name;
                out.add(new Msg(1731).b(3).s(name));
                if (servicesSent.add(s)) {
                    Msg c = new Msg(1731).b(21).b(SERVICES.size());
                    for (Skill k : CRAFTS) if (SERVICES.containsKey(k.id())) c.i(k.id()).s(k.name()).b(serviceLevel(r, k.id()));
                    out.add(c);
                }
                pushSheet(s, out);
                for (Session o : onStage(s, r.stageId)) push(o, actor(r));
            }
        } else if (sub == 5 || sub == 6) {
            int id = m.intAt(1), kind = m.intAt(sub == 5 ? 3 : 2), price = m.intAt(2);
            Item it = findItem(r, id);
            boolean owned = kind == 0 ? it != null && it.bag == 50 && it.worn == 0 && (it.flags & 0x2) == 0
                    : kind == 1 ? findPet(s, id) != null : kind == 2 && id % 10 == 0 && id % 1000 <= serviceLevel(r, id / 1000);
            Map<Integer, Integer> goods = kind == 0 ? st.items : kind == 1 ? st.pets : st.services;
            if (!owned) out.add(text(TEXT_NOTICE, "不能摆上摊位"));
            else if (sub == 5 && price <= 0) out.add(text(TEXT_NOTICE, "价格不对"));
            else {
                if (sub == 5) goods.put(id, price);
                else goods.remove(id);
                out.add(new Msg(1731).b(sub).i(id).b(kind));
            }
        } else if (sub == 7) {
            st.open = false;
            st.items.clear();
            st.pets.clear();
            st.services.clear();
            out.add(new Msg(1731).b(7));
            pushSheet(s, out);
            for (Session o : onStage(s, r.stageId)) push(o, actor(r));
        } else if (sub == 1 || sub == 2 || sub == 8) {
            Role owner = roles.get(m.intAt(1));
            Stall os = owner == null || stallFlag(owner) == 0 ? new Stall() : stallOf(owner);
            if (sub == 1) out.add(stallItems(owner, os));
            else if (sub == 8) {
                Msg c = new Msg(1731).b(8).i(m.intAt(1)).b(os.services.size());
                os.services.forEach((key, price) -> c.i(key / 1000).i(key % 1000).i(SERVICES.get(key / 1000))
                        .s(find(List.of(CRAFTS), key / 1000).name()).i(price));
                out.add(c);
            }
            else {
                Msg p = new Msg(1731).b(2).i(m.intAt(1)).s(os.name).i(os.pets.size());
                for (Pet pet : owner == null ? List.<Pet>of() : pets(owner)) {
                    if (os.pets.containsKey(pet.id)) p.i(pet.id).s(pet.name).i(pet.level).i(0)
                            .i(os.pets.get(pet.id)).i(pet.level).i(PET_ANIMS[pet.kind]);
                }
                out.add(p);
            }
            if (!os.open) out.add(text(TEXT_NOTICE, "对方没有摆摊"));
        } else if (sub == 4) {
            buy(s, m, out);
        }
    }

    /** 1731 {B 1, I owner, S stall name, S owner name, B n, n x {I id, I count, I id, I 1,
     *  S price, I count, item properties (bag 0: known to the client, in none of its bags)}}. */
    static Msg stallItems(Role owner, Stall os) {
        Msg m = new Msg(1731).b(1).i(owner == null ? 0 : owner.id).s(os.name).s(owner == null ? "" : owner.name).b(os.items.size());
        os.items.forEach((id, price) -> {
            Item it = findItem(owner, id);
            m.i(id).i(it.count).i(id).i(1).s(price + "两").i(it.count);
            it.bag = 0;
            it.write(m, owner);
            it.bag = 50;
        });
        return m;
    }

    /** 1731 {B 4, I owner, I id, B kind}: buys from an open stall; the goods and the silver move
     *  between the two roles, and both are told what changed. */
    static void buy(Session s, Msg m, List<Msg> out) {
        Role owner = roles.get(m.intAt(1)), r = s.player;
        int id = m.intAt(2), kind = m.intAt(3);
        Session seller = null;
        for (Session o : sessions) if (o.player == owner && o != s) seller = o;
        Stall os = owner == null ? null : stallOf(owner);
        Integer price = os == null || stallFlag(owner) == 0 ? null : (kind == 0 ? os.items : os.pets).get(id);
        if (seller == null || price == null) { out.add(text(TEXT_NOTICE, "已经卖掉了")); return; }
        if (sheet(r).silver < price) { out.add(text(TEXT_NOTICE, "银两不足")); return; }
        if (kind == 0 && freeSlot(r) < 0) { out.add(text(TEXT_NOTICE, "背包已满")); return; }
        sheet(r).silver -= price;
        sheet(owner).silver += price;
        String what;
        if (kind == 0) {
            Item it = findItem(owner, id);
            os.items.remove(id);
            itemsOf(owner).remove(it);
            it.slot = freeSlot(r);
            itemsOf(r).add(it);
            what = it.name;
            out.add(bag(r, 0));
            push(seller, bag(owner, 0));
            push(seller, new Msg(1731).b(6).i(id).b(0));
            // the seller's bag came anew: what is still up is marked again
            for (int left : os.items.keySet()) push(seller, new Msg(1731).b(5).i(left).b(0));
        } else {
            Pet pet = findPet(seller, id);
            os.pets.remove(id);
            pets(owner).remove(pet);
            pet.state = pet.follow = 0;
            pets(r).add(pet);
            what = pet.name;
            out.add(petList(r, 0));
            push(seller, petList(owner, 0));
            push(seller, new Msg(1731).b(6).i(id).b(1));
        }
        pushSheet(s, out);
        out.add(new Msg(1731).b(4).i(id).b(kind));
        if (kind == 0) out.add(stallItems(owner, os));
        push(seller, playerProperties(new Msg(1090).b(0), owner));
        push(seller, text(TEXT_NOTICE, r.name + "买走了" + what));
    }

    // ---- tasks (NPC task rows 6007, task panel 74, task events 215) ----------------

    /** An item a task gives: its code, name, icon and count (TaskPanel's 4-value row). */
    record Reward(int code, String name, int icon, int count) {}

    /** A task of the giver NPC: done by talking to the goal NPC, handed in at the giver; it pays
     *  silver and the fixed items, and one of the choices (picked in 74) when it has some. */
    record Task(int id, String name, int level, int giver, int goal, String text, int silver,
            Reward[] items, Reward[] choices) {}

    static final Reward POTION = new Reward(331000010, "金创药", 3000, 2);
    static final Task[] TASKS = {
            new Task(101, "拜访向导", 1, 10007, 10001, "去村口找向导$m<10000,5,9,向导>问个好。", 300,
                    new Reward[] {POTION}, new Reward[] {new Reward(100000000, "青铜剑", 3001, 1),
                            new Reward(340000000, "铁矿石", 3003, 5)}),
            new Task(102, "杂货商的口信", 1, 10007, 10002, "替我给杂货商$m<10000,9,3,杂货商>带个口信。", 200,
                    new Reward[0], new Reward[0]),
            new Task(103, "铁匠的请托", 2, 10007, 10004, "铁匠$m<10000,17,3,铁匠>有事相托。", 400,
                    new Reward[] {POTION}, new Reward[0]),
            new Task(104, "仓库清点", 2, 10007, 10003, "去仓库管理员$m<10000,13,3,仓库管理员>那里帮忙。", 400,
                    new Reward[0], new Reward[0]),
            new Task(105, "宠物图鉴", 3, 10007, 10005, "问问宠物商人$m<10000,9,16,宠物商人>的图鉴。", 500,
                    new Reward[0], new Reward[0]),
            new Task(106, "寄养须知", 3, 10007, 10006, "听宠物管理员$m<10000,13,16,宠物管理员>讲讲寄养。", 500,
                    new Reward[0], new Reward[0])};
    // Task states of a role (by role id, then task id): 1 accepted, 2 done there (hand in), 3 handed in.
    static final int ACCEPTED = 1, COMPLETE = 2, HANDED_IN = 3, TASK_PAGE = 4;
    static final Map<Integer, Map<Integer, Integer>> taskStates = new HashMap<>();

    static Map<Integer, Integer> tasksOf(Role r) { return taskStates.computeIfAbsent(r.id, k -> new HashMap<>()); }

    static int taskState(Role r, Task t) { return tasksOf(r).getOrDefault(t.id, 0); }

    static Task task(int id) {
        for (Task t : TASKS) if (t.id == id) return t;
        return null;
    }

    static Npc npc(int id) {
        for (Npc n : npcs) if (n.id == id) return n;
        return null;
    }

    /** On talking to an NPC (before its 2032): an accepted task whose goal it is is done, and a
     *  giver lists its tasks not yet handed in, at most three, those to hand in first:
     *  1403 {B 10, I npc, B n, n x {I task, S name, B icon 1 new, 2 to hand in, 3 under way}}. */
    static void npcTasks(Session s, Npc npc, List<Msg> out) {
        Role r = s.player;
        List<Task> rows = new ArrayList<>();
        for (Task t : TASKS) {
            if (t.goal == npc.id && taskState(r, t) == ACCEPTED) {
                tasksOf(r).put(t.id, COMPLETE);
                out.add(text(TEXT_NOTICE, "任务「" + t.name + "」完成，回去找任务使者领赏。"));
            }
            if (t.giver == npc.id && taskState(r, t) == COMPLETE) rows.add(t);
        }
        for (int st : new int[] {ACCEPTED, 0})
            for (Task t : TASKS) if (t.giver == npc.id && taskState(r, t) == st) rows.add(t);
        if (rows.isEmpty()) return;
        Msg m = new Msg(1403).b(10).i(npc.id).b(Math.min(3, rows.size()));
        for (Task t : rows.subList(0, Math.min(3, rows.size())))
            m.i(t.id).s(t.name).b(taskState(r, t) == COMPLETE ? 2 : taskState(r, t) == ACCEPTED ? 3 : 1);
        out.add(m);
    }

    /** A task for window 74 (TaskPanel.handleMessage): {B kind, I id, S name, S text, S progress,
     *  I 0, I 0, 7 x I amounts (silver first), I 0 seconds, B n, B k, n x item, k x choice}, each
     *  {I count, S name, I icon, B 0}; kind 12 to accept, 13 to read, 14 to hand in, 15 under way. */
    static Msg taskPanel(Role r, Task t, int kind) {
        int st = taskState(r, t);
        String progress = npc(t.goal).name + (st == COMPLETE ? "：已拜访" : "：未拜访");
        Msg m = new Msg(1403).b(kind).i(t.id).s(t.name).s(t.text).s(progress).i(0).i(0).i(t.silver);
        for (int k = 0; k < 7; k++) m.i(0);
        m.b(t.items.length).b(t.choices.length);
        for (Reward w : t.items) m.i(w.count).s(w.name).i(w.icon).b(0);
        for (Reward w : t.choices) m.i(w.count).s(w.name).i(w.icon).b(0);
        return m;
    }

    /** The giver's option 领取任务 (window 74): its first task to hand in, else to accept, else
     *  one under way; false when it has none left. */
    static boolean offerTask(Session s, Npc npc, List<Msg> out) {
        for (int st : new int[] {COMPLETE, 0, ACCEPTED})
            for (Task t : TASKS)
                if (t.giver == npc.id && taskState(s.player, t) == st) {
                    out.add(taskPanel(s.player, t, st == COMPLETE ? 14 : st == 0 ? 12 : 13));
                    return true;
                }
        return false;
    }

    /** 1403: 11 {I task, I npc} a task row of the dialog, 15 {I task} its text (215), 8 {I npc,
     *  I task} accept, 16 {I task, I choice, I npc} hand in, 7 {I 0, I task, B page, B type}
     *  abandon, 6 {B page, B server, B tab} a page of 215 (tab 0 the role's tasks, 1 the new
     *  ones): {B 6, H 0, B pages, B n, B page, B tab, n x {I id, S name, I level, B colour,
     *  B status 1 under way 2 done, B 0, S place "$m<stage,col,row,name>", S x 4 ""}}. */
    static void task(Session s, Msg m, List<Msg> out) {
        Role r = s.player;
        int sub = m.intAt(0);
        Task t = task(m.intAt(sub == 8 || sub == 7 ? 2 : 1));
        if (r == null) return;
        if (sub == 6) { out.add(taskPage(r, m.intAt(1), m.intAt(3))); return; }
        int st = t == null ? HANDED_IN : taskState(r, t);
        if (st == HANDED_IN) out.add(text(TEXT_NOTICE, "没有这个任务"));
        else if (sub == 11 || sub == 15)
            out.add(taskPanel(r, t, st == 0 ? 12 : sub == 15 ? 15 : st == COMPLETE ? 14 : 13));
        else if (sub == 8 && st == 0) {
            tasksOf(r).put(t.id, ACCEPTED);
            out.add(text(TEXT_NOTICE, "接受了任务「" + t.name + "」"));
        } else if (sub == 7 && st != 0) {
            tasksOf(r).remove(t.id);
            out.add(text(TEXT_NOTICE, "放弃了任务「" + t.name + "」"));
            out.add(taskPage(r, m.intAt(3), 0));
        } else if (sub == 16 && st == COMPLETE) {
            int pick = m.intAt(2);
            if (t.choices.length > 0 && (pick < 0 || pick >= t.choices.length)) { out.add(text(TEXT_NOTICE, "请选择奖励物品")); return; }
            List<Reward> given = new ArrayList<>(List.of(t.items));
            if (t.choices.length > 0) given.add(t.choices[pick]);
            StringBuilder got = new StringBuilder("完成任务「" + t.name + "」，获得银两" + t.silver);
            for (Reward w : given) {
                Item it = new Item(w.code, w.name, w.icon, freeSlot(r), w.count, w.code / 10000000 % 100 == 33 ? 0x4 : 0, 10);
                if (it.slot < 0) it.bag = 52;
                itemsOf(r).add(it);
                got.append("、").append(w.name).append("x").append(w.count);
            }
            tasksOf(r).put(t.id, HANDED_IN);
            sheet(r).silver += t.silver;
            out.add(text(TEXT_NOTICE, got.toString()));
            pushSheet(s, out);
            out.add(bag(r, 0));
        } else out.add(text(TEXT_NOTICE, "任务「" + t.name + "」" + (st == 0 ? "还没有接受" : "还没有完成")));
    }

    static Msg taskPage(Role r, int page, int tab) {
        List<Task> list = new ArrayList<>();
        for (Task t : TASKS) {
            int st = taskState(r, t);
            if (tab == 0 ? st == ACCEPTED || st == COMPLETE : st == 0) list.add(t);
        }
        int pages = (list.size() + TASK_PAGE - 1) / TASK_PAGE;
        page = Math.max(1, Math.min(page, pages));
        List<Task> rows = pages == 0 ? list : list.subList((page - 1) * TASK_PAGE, Math.min(list.size(), page * TASK_PAGE));
        Msg m = new Msg(1403).b(6).h(0).b(pages).b(rows.size()).b(page).b(tab);
        for (Task t : rows) {
            int st = taskState(r, t);
            Npc to = npc(st == COMPLETE ? t.giver : t.goal);
            m.i(t.id).s(t.name).i(t.level).b(t.level).b(st).b(0)
                    .s("$m<" + to.stage + "," + to.col + "," + to.row + "," + to.name + ">").s("").s("").s("").s("");
        }
        return m;
    }

    // ---- transports ----------------------------------------------------------------------

    /** SocketClient writes 'B','1' (NetworkThread2.handshakeBytes) before its first frame; an
     *  HTTP request starts with its method name. */
    static void serve(Socket sock) {
        try (Socket c = sock) {
            BufferedInputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream os = c.getOutputStream();
            in.mark(2);
            int first = in.read();
            if (first == 'B') {
                if (in.read() != '1') throw new IOException("bad handshake");
                socket(in, os);
            } else if (first >= 'A' && first <= 'Z') {
                in.reset();
                http(in, os);
            } else if (first != -1) {
                throw new IOException("neither handshake nor HTTP: " + first);
            }
        } catch (IOException e) {
            log("connection ended: " + e.getMessage());
        }
    }

    static void socket(InputStream raw, OutputStream os) throws IOException {
        if (xorKey == null) {
            log("socket client refused: no XOR key (give --key or --config)");
            return;
        }
        DataInputStream in = new DataInputStream(raw);
        Session s = newSession();
        log("socket session " + s.a);
        synchronized (lock) { sockets.put(s, os); }
        try {
            send(os, process(s, Collections.emptyList()));
            while (true) {
                int len;
                try { len = in.readUnsignedShort(); } catch (EOFException e) { return; }
                if (len < 2) throw new IOException("bad frame length " + len);
                byte[] body = new byte[len - 2];
                in.readFully(body);
                xor(body);
                List<Msg> out = process(s, List.of(Msg.decode(body)));
                synchronized (os) { send(os, out); }
            }
        } finally {
            synchronized (lock) { leave(s); sessions.remove(s); sockets.remove(s); battles.remove(s); }
        }
    }

    static void send(OutputStream os, List<Msg> msgs) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        for (Msg m : msgs) {
            byte[] b = m.encode();
            xor(b);
            d.writeShort(b.length + 2);
            d.write(b);
        }
        os.write(bo.toByteArray());
        os.flush();
    }

    static void http(InputStream in, OutputStream os) throws IOException {
        String line = readLine(in);
        int length = 0;
        for (String h; !(h = readLine(in)).isEmpty(); )
            if (h.toLowerCase(Locale.ROOT).startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
        if (!line.startsWith("POST ")) {
            os.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        byte[] body = new byte[length];
        new DataInputStream(in).readFully(body);
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(body));
        d.readUnsignedShort();
        int a = d.readInt(), b = d.readInt(), n = d.readUnsignedByte();
        List<Msg> msgs = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            byte[] m = new byte[d.readUnsignedShort() - 2];
            d.readFully(m);
            msgs.add(Msg.decode(m));
        }
        Session s;
        synchronized (lock) {
            s = httpSessions.get(a);
            if (s == null || s.b != b) {
                s = newSession();
                httpSessions.put(s.a, s);
                log("http session " + s.a);
            }
        }
        List<Msg> out = process(s, msgs);
        // Reply: u16 8 + rest | A | B | u8 count | messages; what does not fit waits for the next POST.
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(rest);
        int count = 0, size = 1;
        for (Msg m : out) {
            byte[] e = m.encode();
            if (count == 255 || size + 2 + e.length > 30000) {
                synchronized (lock) { s.out.add(m); }
                continue;
            }
            r.writeShort(e.length + 2);
            r.write(e);
            size += 2 + e.length;
            count++;
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream w = new DataOutputStream(reply);
        w.writeShort(8 + size);
        w.writeInt(s.a);
        w.writeInt(s.b);
        w.writeByte(count);
        w.write(rest.toByteArray());
        os.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                + reply.size() + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        os.write(reply.toByteArray());
        os.flush();
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c == -1) throw new EOFException("end of request");
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    // ---- key and start -------------------------------------------------------------------

    static byte[] keyFromSource(Path file) throws IOException {
        String src = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("xorKey\\s*=\\s*(?:new\\s+byte\\s*\\[\\s*\\]\\s*)?\\{([^}]*)\\}").matcher(src);
        if (!m.find()) throw new IOException("no xorKey initializer in " + file);
        List<Byte> key = new ArrayList<>();
        for (String t : m.group(1).split(",")) {
            t = t.replaceAll("\\(\\s*byte\\s*\\)", "").trim();
            if (t.isEmpty()) continue;
            key.add((byte) (t.startsWith("'") ? t.charAt(1) : Integer.decode(t)));
        }
        byte[] k = new byte[key.size()];
        for (int j = 0; j < k.length; j++) k[j] = key.get(j);
        return k;
    }

    static byte[] loadKey(String hex, String config) {
        try {
            if (hex != null) return HexFormat.of().parseHex(hex);
            if (config != null) return keyFromSource(Paths.get(config));
        } catch (Exception e) {
            throw new IllegalArgumentException("bad key option: " + e.getMessage());
        }
        try {
            Field f = Class.forName("unnamed.Config").getField("xorKey");
            return (byte[]) f.get(null);
        } catch (Throwable e) { /* not on the class path */ }
        try {
            return keyFromSource(Paths.get("src", "main", "java", "unnamed", "Config.java"));
        } catch (Exception e) {
            return null;
        }
    }

    static void log(String s) {
        System.out.println(s);
    }

    public static void main(String[] args) throws IOException {
        String hex = null, config = null;
        for (int k = 0; k < args.length; k++) {
            if (args[k].equals("--key")) hex = args[++k];
            else if (args[k].equals("--config")) config = args[++k];
            else if (args[k].equals("--level")) startLevel = Integer.parseInt(args[++k]);
            else port = Integer.parseInt(args[k]);
        }
        xorKey = loadKey(hex, config);
        if (xorKey != null && xorKey.length == 0) xorKey = null;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        log("stand-in server (not the real game server) on 127.0.0.1:" + port + ", http and "
                + (xorKey == null ? "no socket (no XOR key)" : "socket (XOR key of " + xorKey.length + " bytes)"));
        while (true) {
            Socket c = server.accept();
            Thread t = new Thread(() -> serve(c));
            t.setDaemon(true);
            t.start();
        }
    }
}
