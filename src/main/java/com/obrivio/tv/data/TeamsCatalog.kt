/*
 * Holds a fixed, in-memory roster of sports teams and wrestling shows, each tagged with one of
 * seven leagues and a string id. Every Team builds its lowercase search terms once, when it is
 * constructed, so the whole list and all its terms exist as soon as the object is first touched.
 * Callers can read the list directly or use two lookups: one scans for an exact id, and the other
 * filters by league while keeping list order. Everything here is a val over a read-only list, so
 * nothing changes after initialisation and no lookup mutates shared state.
 */
package com.obrivio.tv.data

/**
 * Static directory of teams and shows, grouped by league, with lowercase
 * search terms built from each display name and its aliases.
 */
object TeamsCatalog {

    /**
     * Each constant carries a readable label and an emoji. The constant name (for example NFL)
     * differs from its label (NFL Football), so code that stores or parses leagues must pick one
     * of the two consistently. Declaration order sets each ordinal and the order of entries, so
     * inserting or reordering constants shifts both. Every constant is used by at least one entry
     * in the list below.
     */
    enum class League(val displayName: String, val emoji: String) {
        /**
         * The label is a league-level name and is separate from any Team.displayName. The emoji is
         * kept as a plain String next to it.
         */
        NFL("NFL Football", "🏈"),
        NBA("NBA Basketball", "🏀"),
        MLB("MLB Baseball", "⚾"),
        NHL("NHL Hockey", "🏒"),
        /**
         * This one constant covers every college entry, football conferences and basketball
         * programmes alike. The conference banners in the list are only source comments, so
         * nothing at runtime separates SEC from Big Ten or football from basketball.
         */
        NCAA("College Sports", "🎓"),
        /**
         * Entries under this constant are shows, promotions and event brands rather than teams.
         * They still use the same Team type, id pattern and search terms as the sports entries.
         */
        WRESTLING("Wrestling", "🤼"),
        /**
         * Most Premier League entries have no aliases, so their search terms are just the
         * lowercased club name. Tottenham's alias Spurs lowercases to the same term as the San
         * Antonio entry's alias.
         */
        EPL("Premier League", "⚽"),
    }

    /**
     * The id is the only key that byId matches on. Ids in the list follow a league prefix plus a
     * short code, such as nfl_kc or wrest_njpw, but nothing enforces that pattern. Because this is
     * a data class, equals, hashCode, toString and copy use only the four constructor values;
     * searchTerms sits in the body and is left out of them. copy still rebuilds searchTerms,
     * because the body initializer runs for every new instance, so aliases changed through copy
     * get matching terms.
     */
    data class Team(
        val id: String,
        val league: League,
        val displayName: String,
        val aliases: List<String> = emptyList(),
    ) {
        /**
         * Built eagerly, once per instance. The display name comes first, then the aliases in
         * their given order, each lowercased with the locale-independent lowercase(). For example,
         * San Francisco 49ers with aliases 49ers and Niners gives san francisco 49ers, 49ers,
         * niners; Arsenal, with no aliases, gives just arsenal. Duplicates are not removed. The
         * same term can also belong to several teams, such as cardinals for the Arizona, St. Louis
         * and Louisville entries, so a term match can yield more than one team. A query must be
         * lowercased the same way to compare equal.
         */
        val searchTerms: List<String> = (listOf(displayName) + aliases).map { it.lowercase() }
    }

    /**
     * Every caller sees the order written here: byId stops at the first match scanning from the
     * top, and byLeague keeps this sequence. College entries from different conferences therefore
     * come out interleaved in source order under the one NCAA league. The list is built when the
     * object is first accessed, and JVM class initialisation runs that once and publishes the
     * result to all threads. To add an entry, append a Team line with a new id and the right
     * League constant; aliases are optional and default to none.
     */
    val all: List<Team> = listOf(

        // ── NFL (32) ────────────────────────────────────────────────────────
        Team("nfl_ari", League.NFL, "Arizona Cardinals", listOf("Cardinals", "AZ Cardinals")),
        Team("nfl_atl", League.NFL, "Atlanta Falcons", listOf("Falcons")),
        Team("nfl_bal", League.NFL, "Baltimore Ravens", listOf("Ravens")),
        Team("nfl_buf", League.NFL, "Buffalo Bills", listOf("Bills")),
        Team("nfl_car", League.NFL, "Carolina Panthers", listOf("Panthers")),
        Team("nfl_chi", League.NFL, "Chicago Bears", listOf("Bears")),
        Team("nfl_cin", League.NFL, "Cincinnati Bengals", listOf("Bengals")),
        Team("nfl_cle", League.NFL, "Cleveland Browns", listOf("Browns")),
        Team("nfl_dal", League.NFL, "Dallas Cowboys", listOf("Cowboys")),
        Team("nfl_den", League.NFL, "Denver Broncos", listOf("Broncos")),
        Team("nfl_det", League.NFL, "Detroit Lions", listOf("Lions")),
        Team("nfl_gb", League.NFL, "Green Bay Packers", listOf("Packers")),
        Team("nfl_hou", League.NFL, "Houston Texans", listOf("Texans")),
        Team("nfl_ind", League.NFL, "Indianapolis Colts", listOf("Colts")),
        Team("nfl_jax", League.NFL, "Jacksonville Jaguars", listOf("Jaguars", "Jags")),
        Team("nfl_kc", League.NFL, "Kansas City Chiefs", listOf("Chiefs")),
        Team("nfl_lv", League.NFL, "Las Vegas Raiders", listOf("Raiders")),
        Team("nfl_lac", League.NFL, "Los Angeles Chargers", listOf("Chargers")),
        Team("nfl_lar", League.NFL, "Los Angeles Rams", listOf("Rams")),
        Team("nfl_mia", League.NFL, "Miami Dolphins", listOf("Dolphins")),
        Team("nfl_min", League.NFL, "Minnesota Vikings", listOf("Vikings")),
        Team("nfl_ne", League.NFL, "New England Patriots", listOf("Patriots", "Pats")),
        Team("nfl_no", League.NFL, "New Orleans Saints", listOf("Saints")),
        Team("nfl_nyg", League.NFL, "New York Giants", listOf("Giants", "NY Giants")),
        Team("nfl_nyj", League.NFL, "New York Jets", listOf("Jets", "NY Jets")),
        Team("nfl_phi", League.NFL, "Philadelphia Eagles", listOf("Eagles")),
        Team("nfl_pit", League.NFL, "Pittsburgh Steelers", listOf("Steelers")),
        Team("nfl_sf", League.NFL, "San Francisco 49ers", listOf("49ers", "Niners")),
        Team("nfl_sea", League.NFL, "Seattle Seahawks", listOf("Seahawks")),
        Team("nfl_tb", League.NFL, "Tampa Bay Buccaneers", listOf("Buccaneers", "Bucs")),
        Team("nfl_ten", League.NFL, "Tennessee Titans", listOf("Titans")),
        Team("nfl_was", League.NFL, "Washington Commanders", listOf("Commanders")),

        // ── NBA (30) ────────────────────────────────────────────────────────
        Team("nba_atl", League.NBA, "Atlanta Hawks", listOf("Hawks")),
        Team("nba_bos", League.NBA, "Boston Celtics", listOf("Celtics")),
        Team("nba_bkn", League.NBA, "Brooklyn Nets", listOf("Nets")),
        Team("nba_cha", League.NBA, "Charlotte Hornets", listOf("Hornets")),
        Team("nba_chi", League.NBA, "Chicago Bulls", listOf("Bulls")),
        Team("nba_cle", League.NBA, "Cleveland Cavaliers", listOf("Cavaliers", "Cavs")),
        Team("nba_dal", League.NBA, "Dallas Mavericks", listOf("Mavericks", "Mavs")),
        Team("nba_den", League.NBA, "Denver Nuggets", listOf("Nuggets")),
        Team("nba_det", League.NBA, "Detroit Pistons", listOf("Pistons")),
        Team("nba_gsw", League.NBA, "Golden State Warriors", listOf("Warriors")),
        Team("nba_hou", League.NBA, "Houston Rockets", listOf("Rockets")),
        Team("nba_ind", League.NBA, "Indiana Pacers", listOf("Pacers")),
        Team("nba_lac", League.NBA, "LA Clippers", listOf("Clippers")),
        Team("nba_lal", League.NBA, "Los Angeles Lakers", listOf("Lakers", "LA Lakers")),
        Team("nba_mem", League.NBA, "Memphis Grizzlies", listOf("Grizzlies")),
        Team("nba_mia", League.NBA, "Miami Heat", listOf("Heat")),
        Team("nba_mil", League.NBA, "Milwaukee Bucks", listOf("Bucks")),
        Team("nba_min", League.NBA, "Minnesota Timberwolves", listOf("Timberwolves", "Wolves")),
        Team("nba_no", League.NBA, "New Orleans Pelicans", listOf("Pelicans")),
        Team("nba_nyk", League.NBA, "New York Knicks", listOf("Knicks")),
        Team("nba_okc", League.NBA, "Oklahoma City Thunder", listOf("Thunder")),
        Team("nba_orl", League.NBA, "Orlando Magic", listOf("Magic")),
        Team("nba_phi", League.NBA, "Philadelphia 76ers", listOf("76ers", "Sixers")),
        Team("nba_phx", League.NBA, "Phoenix Suns", listOf("Suns")),
        Team("nba_por", League.NBA, "Portland Trail Blazers", listOf("Trail Blazers", "Blazers")),
        Team("nba_sac", League.NBA, "Sacramento Kings", listOf("Kings")),
        Team("nba_sas", League.NBA, "San Antonio Spurs", listOf("Spurs")),
        Team("nba_tor", League.NBA, "Toronto Raptors", listOf("Raptors")),
        Team("nba_utah", League.NBA, "Utah Jazz", listOf("Jazz")),
        Team("nba_was", League.NBA, "Washington Wizards", listOf("Wizards")),

        // ── MLB (30) ────────────────────────────────────────────────────────
        Team("mlb_ari", League.MLB, "Arizona Diamondbacks", listOf("Diamondbacks", "D-backs")),
        Team("mlb_atl", League.MLB, "Atlanta Braves", listOf("Braves")),
        Team("mlb_bal", League.MLB, "Baltimore Orioles", listOf("Orioles", "O's")),
        Team("mlb_bos", League.MLB, "Boston Red Sox", listOf("Red Sox")),
        Team("mlb_chc", League.MLB, "Chicago Cubs", listOf("Cubs")),
        Team("mlb_cws", League.MLB, "Chicago White Sox", listOf("White Sox")),
        Team("mlb_cin", League.MLB, "Cincinnati Reds", listOf("Reds")),
        Team("mlb_cle", League.MLB, "Cleveland Guardians", listOf("Guardians")),
        Team("mlb_col", League.MLB, "Colorado Rockies", listOf("Rockies")),
        Team("mlb_det", League.MLB, "Detroit Tigers", listOf("Tigers")),
        Team("mlb_hou", League.MLB, "Houston Astros", listOf("Astros")),
        Team("mlb_kc", League.MLB, "Kansas City Royals", listOf("Royals")),
        Team("mlb_laa", League.MLB, "Los Angeles Angels", listOf("Angels")),
        Team("mlb_lad", League.MLB, "Los Angeles Dodgers", listOf("Dodgers")),
        Team("mlb_mia", League.MLB, "Miami Marlins", listOf("Marlins")),
        Team("mlb_mil", League.MLB, "Milwaukee Brewers", listOf("Brewers")),
        Team("mlb_min", League.MLB, "Minnesota Twins", listOf("Twins")),
        Team("mlb_nym", League.MLB, "New York Mets", listOf("Mets", "NY Mets")),
        Team("mlb_nyy", League.MLB, "New York Yankees", listOf("Yankees")),
        Team("mlb_oak", League.MLB, "Oakland Athletics", listOf("Athletics", "A's")),
        Team("mlb_phi", League.MLB, "Philadelphia Phillies", listOf("Phillies")),
        Team("mlb_pit", League.MLB, "Pittsburgh Pirates", listOf("Pirates")),
        Team("mlb_sd", League.MLB, "San Diego Padres", listOf("Padres")),
        Team("mlb_sf", League.MLB, "San Francisco Giants", listOf("SF Giants", "Giants")),
        Team("mlb_sea", League.MLB, "Seattle Mariners", listOf("Mariners")),
        Team("mlb_stl", League.MLB, "St. Louis Cardinals", listOf("Cardinals", "St Louis")),
        Team("mlb_tb", League.MLB, "Tampa Bay Rays", listOf("Rays")),
        Team("mlb_tex", League.MLB, "Texas Rangers", listOf("Rangers")),
        Team("mlb_tor", League.MLB, "Toronto Blue Jays", listOf("Blue Jays")),
        Team("mlb_was", League.MLB, "Washington Nationals", listOf("Nationals", "Nats")),

        // ── NHL (19) ────────────────────────────────────────────────────────
        Team("nhl_bos", League.NHL, "Boston Bruins", listOf("Bruins")),
        Team("nhl_buf", League.NHL, "Buffalo Sabres", listOf("Sabres")),
        Team("nhl_chi", League.NHL, "Chicago Blackhawks", listOf("Blackhawks")),
        Team("nhl_col", League.NHL, "Colorado Avalanche", listOf("Avalanche", "Avs")),
        Team("nhl_dal", League.NHL, "Dallas Stars", listOf("Stars")),
        Team("nhl_det", League.NHL, "Detroit Red Wings", listOf("Red Wings")),
        Team("nhl_edm", League.NHL, "Edmonton Oilers", listOf("Oilers")),
        Team("nhl_fla", League.NHL, "Florida Panthers", listOf("Florida Panthers")),
        Team("nhl_la", League.NHL, "Los Angeles Kings", listOf("LA Kings")),
        Team("nhl_min", League.NHL, "Minnesota Wild", listOf("Wild")),
        Team("nhl_nyr", League.NHL, "New York Rangers", listOf("NY Rangers")),
        Team("nhl_phi", League.NHL, "Philadelphia Flyers", listOf("Flyers")),
        Team("nhl_pit", League.NHL, "Pittsburgh Penguins", listOf("Penguins")),
        Team("nhl_sea", League.NHL, "Seattle Kraken", listOf("Kraken")),
        Team("nhl_tb", League.NHL, "Tampa Bay Lightning", listOf("Lightning")),
        Team("nhl_tor", League.NHL, "Toronto Maple Leafs", listOf("Maple Leafs", "Leafs")),
        Team("nhl_van", League.NHL, "Vancouver Canucks", listOf("Canucks")),
        Team("nhl_veg", League.NHL, "Vegas Golden Knights", listOf("Golden Knights")),
        Team("nhl_was", League.NHL, "Washington Capitals", listOf("Capitals", "Caps")),

        // ── College Football — SEC ──────────────────────────────────────────
        Team("ncaa_alabama", League.NCAA, "Alabama", listOf("Crimson Tide", "Roll Tide", "Bama")),
        Team("ncaa_auburn", League.NCAA, "Auburn", listOf("Tigers", "War Eagle")),
        Team("ncaa_florida", League.NCAA, "Florida", listOf("Gators", "Florida Gators")),
        Team("ncaa_georgia", League.NCAA, "Georgia", listOf("Bulldogs", "Georgia Bulldogs", "UGA")),
        Team("ncaa_kentucky", League.NCAA, "Kentucky", listOf("Wildcats", "Kentucky Wildcats", "UK")),
        Team("ncaa_lsu", League.NCAA, "LSU", listOf("Tigers", "Louisiana State")),
        Team("ncaa_olemiss", League.NCAA, "Ole Miss", listOf("Rebels", "Mississippi")),
        Team("ncaa_msstate", League.NCAA, "Mississippi State", listOf("Bulldogs", "Miss State")),
        Team("ncaa_missouri", League.NCAA, "Missouri", listOf("Tigers", "Mizzou")),
        Team("ncaa_arkansas", League.NCAA, "Arkansas", listOf("Razorbacks")),
        Team("ncaa_oklahoma", League.NCAA, "Oklahoma", listOf("Sooners", "OU")),
        Team("ncaa_southcarolina", League.NCAA, "South Carolina", listOf("Gamecocks")),
        Team("ncaa_tennessee", League.NCAA, "Tennessee", listOf("Volunteers", "Vols")),
        Team("ncaa_texas", League.NCAA, "Texas", listOf("Longhorns", "Texas Longhorns")),
        Team("ncaa_texasam", League.NCAA, "Texas A&M", listOf("Aggies")),
        Team("ncaa_vanderbilt", League.NCAA, "Vanderbilt", listOf("Commodores", "Vandy")),

        // ── College Football — Big Ten ──────────────────────────────────────
        Team("ncaa_illinois", League.NCAA, "Illinois", listOf("Fighting Illini", "Illini")),
        Team("ncaa_indiana", League.NCAA, "Indiana", listOf("Hoosiers")),
        Team("ncaa_iowa", League.NCAA, "Iowa", listOf("Hawkeyes")),
        Team("ncaa_maryland", League.NCAA, "Maryland", listOf("Terrapins", "Terps")),
        Team("ncaa_michigan", League.NCAA, "Michigan", listOf("Wolverines")),
        Team("ncaa_msu", League.NCAA, "Michigan State", listOf("Spartans", "MSU")),
        Team("ncaa_minnesota", League.NCAA, "Minnesota", listOf("Golden Gophers", "Gophers")),
        Team("ncaa_nebraska", League.NCAA, "Nebraska", listOf("Cornhuskers", "Huskers")),
        Team("ncaa_nu", League.NCAA, "Northwestern", listOf("Wildcats")),
        Team("ncaa_ohiostate", League.NCAA, "Ohio State", listOf("Buckeyes")),
        Team("ncaa_oregon", League.NCAA, "Oregon", listOf("Ducks", "Oregon Ducks")),
        Team("ncaa_pennstate", League.NCAA, "Penn State", listOf("Nittany Lions")),
        Team("ncaa_purdue", League.NCAA, "Purdue", listOf("Boilermakers")),
        Team("ncaa_rutgers", League.NCAA, "Rutgers", listOf("Scarlet Knights")),
        Team("ncaa_ucla", League.NCAA, "UCLA", listOf("Bruins", "UCLA Bruins")),
        Team("ncaa_usc", League.NCAA, "USC", listOf("Trojans", "Southern California")),
        Team("ncaa_washington", League.NCAA, "Washington", listOf("Huskies", "Washington Huskies")),
        Team("ncaa_wisconsin", League.NCAA, "Wisconsin", listOf("Badgers")),

        // ── College Football — ACC ──────────────────────────────────────────
        Team("ncaa_bc", League.NCAA, "Boston College", listOf("Eagles", "BC")),
        Team("ncaa_cal", League.NCAA, "California", listOf("Golden Bears", "Cal Bears")),
        Team("ncaa_clemson", League.NCAA, "Clemson", listOf("Tigers", "Clemson Tigers")),
        Team("ncaa_duke", League.NCAA, "Duke", listOf("Blue Devils", "Duke Blue Devils")),
        Team("ncaa_fsu", League.NCAA, "Florida State", listOf("Seminoles", "FSU", "Noles")),
        Team("ncaa_gt", League.NCAA, "Georgia Tech", listOf("Yellow Jackets")),
        Team("ncaa_louisville", League.NCAA, "Louisville", listOf("Cardinals")),
        Team("ncaa_miami", League.NCAA, "Miami", listOf("Hurricanes", "Miami Hurricanes", "The U")),
        Team("ncaa_unc", League.NCAA, "North Carolina", listOf("Tar Heels", "UNC", "Heels")),
        Team("ncaa_ncstate", League.NCAA, "NC State", listOf("Wolfpack", "North Carolina State")),
        Team("ncaa_pitt", League.NCAA, "Pittsburgh", listOf("Panthers", "Pitt")),
        Team("ncaa_smu", League.NCAA, "SMU", listOf("Mustangs", "Southern Methodist")),
        Team("ncaa_stanford", League.NCAA, "Stanford", listOf("Cardinal", "Stanford Cardinal")),
        Team("ncaa_syracuse", League.NCAA, "Syracuse", listOf("Orange", "Cuse")),
        Team("ncaa_uva", League.NCAA, "Virginia", listOf("Cavaliers", "UVA", "Wahoos")),
        Team("ncaa_vt", League.NCAA, "Virginia Tech", listOf("Hokies", "VT")),
        Team("ncaa_wakeforest", League.NCAA, "Wake Forest", listOf("Demon Deacons")),

        // ── College Football — Big 12 ───────────────────────────────────────
        Team("ncaa_arizona", League.NCAA, "Arizona", listOf("Wildcats", "Arizona Wildcats")),
        Team("ncaa_asu", League.NCAA, "Arizona State", listOf("Sun Devils", "ASU")),
        Team("ncaa_baylor", League.NCAA, "Baylor", listOf("Bears")),
        Team("ncaa_byu", League.NCAA, "BYU", listOf("Cougars", "Brigham Young")),
        Team("ncaa_cincinnati", League.NCAA, "Cincinnati", listOf("Bearcats")),
        Team("ncaa_colorado", League.NCAA, "Colorado", listOf("Buffaloes", "Buffs")),
        Team("ncaa_houston", League.NCAA, "Houston", listOf("Cougars", "Houston Cougars")),
        Team("ncaa_isu", League.NCAA, "Iowa State", listOf("Cyclones")),
        Team("ncaa_kansas", League.NCAA, "Kansas", listOf("Jayhawks", "KU")),
        Team("ncaa_kstate", League.NCAA, "Kansas State", listOf("Wildcats", "K-State")),
        Team("ncaa_okstate", League.NCAA, "Oklahoma State", listOf("Cowboys", "OSU")),
        Team("ncaa_tcu", League.NCAA, "TCU", listOf("Horned Frogs", "Texas Christian")),
        Team("ncaa_techtech", League.NCAA, "Texas Tech", listOf("Red Raiders")),
        Team("ncaa_ucf", League.NCAA, "UCF", listOf("Knights", "Central Florida")),
        Team("ncaa_utah", League.NCAA, "Utah", listOf("Utes", "Utah Utes")),
        Team("ncaa_wvu", League.NCAA, "West Virginia", listOf("Mountaineers", "WVU")),

        // ── College Football — Independents ─────────────────────────────────
        Team("ncaa_notredame", League.NCAA, "Notre Dame", listOf("Fighting Irish", "Irish")),
        Team("ncaa_army", League.NCAA, "Army", listOf("Black Knights", "Army West Point")),
        Team("ncaa_navy", League.NCAA, "Navy", listOf("Midshipmen")),

        // ── NCAAB ───────────────────────────────────────────────────────────
        Team("ncaa_uconn", League.NCAA, "UConn", listOf("Huskies", "Connecticut")),
        Team("ncaa_villanova", League.NCAA, "Villanova", listOf("Wildcats", "Nova")),
        Team("ncaa_gonzaga", League.NCAA, "Gonzaga", listOf("Bulldogs", "Zags")),
        Team("ncaa_marquette", League.NCAA, "Marquette", listOf("Golden Eagles")),
        Team("ncaa_xavier", League.NCAA, "Xavier", listOf("Musketeers")),
        Team("ncaa_creighton", League.NCAA, "Creighton", listOf("Bluejays")),
        Team("ncaa_memphis", League.NCAA, "Memphis", listOf("Tigers", "Memphis Tigers")),

        // ── Wrestling ───────────────────────────────────────────────────────
        Team("wrest_wwe_raw", League.WRESTLING, "WWE Raw", listOf("Monday Night Raw")),
        Team("wrest_wwe_sd", League.WRESTLING, "WWE SmackDown", listOf("Friday Night SmackDown", "SmackDown")),
        Team("wrest_wwe_nxt", League.WRESTLING, "WWE NXT"),
        Team("wrest_wwe_ppv", League.WRESTLING, "WWE Premium Live", listOf("WrestleMania", "SummerSlam", "Royal Rumble", "Survivor Series")),
        Team("wrest_aew_dyn", League.WRESTLING, "AEW Dynamite", listOf("Dynamite")),
        Team("wrest_aew_collision", League.WRESTLING, "AEW Collision", listOf("Collision")),
        Team("wrest_aew_rampage", League.WRESTLING, "AEW Rampage", listOf("Rampage")),
        Team("wrest_njpw", League.WRESTLING, "NJPW", listOf("New Japan Pro Wrestling")),
        Team("wrest_impact", League.WRESTLING, "Impact Wrestling", listOf("TNA")),

        // ── Premier League ──────────────────────────────────────────────────
        Team("epl_ars", League.EPL, "Arsenal"),
        Team("epl_avl", League.EPL, "Aston Villa"),
        Team("epl_che", League.EPL, "Chelsea"),
        Team("epl_eve", League.EPL, "Everton"),
        Team("epl_liv", League.EPL, "Liverpool"),
        Team("epl_mci", League.EPL, "Manchester City", listOf("Man City")),
        Team("epl_mun", League.EPL, "Manchester United", listOf("Man United", "Man Utd")),
        Team("epl_new", League.EPL, "Newcastle United", listOf("Newcastle")),
        Team("epl_tot", League.EPL, "Tottenham Hotspur", listOf("Tottenham", "Spurs")),
        Team("epl_whu", League.EPL, "West Ham United", listOf("West Ham")),
    )

    /**
     * Scans the list and compares ids with exact, case-sensitive equality. byId("nfl_kc") returns
     * the Kansas City Chiefs entry, while byId("NFL_KC") returns null, as does any id not in the
     * list. Each call may walk the whole list, so its cost grows with every entry added. If two
     * entries ever shared an id, the earlier one would always win here and the later one could not
     * be reached through this method.
     */
    fun byId(id: String): Team? = all.firstOrNull { it.id == id }

    /**
     * Returns a new list on each call and keeps the relative order from all. For example,
     * League.EPL yields ten entries from Arsenal to West Ham United, and League.NFL yields
     * thirty-two, starting with Arizona Cardinals. Filtering compares the enum constant itself, so
     * the league's label and emoji play no part. The result is never null; it would be empty only
     * for a league with no entries, and every current constant has at least one.
     */
    fun byLeague(league: League): List<Team> = all.filter { it.league == league }
}
