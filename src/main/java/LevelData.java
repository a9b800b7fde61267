public final class LevelData {
   // a new game starts on firstLevel - 1 and the stage intro adds 1
   static final byte firstLevel = 1;
   static final byte lastLevel = 3;
   // per level: [1..6] y and scroll speed of background layers 0, 1 and 2
   static final int[][] levelTable = new int[][]{{0, 0, 1, 0, 0, 0, 0}, {0, 0, 2, 0, 0, 0, 0}, {0, 0, 3, 0, 0, 0, 0}};
   private static final String[] texts = new String[]{
      // 0-5 the menu, in the order of GameBase.menuTargets
      "\u7ee7\u7eed\u6e38\u620f", "\u5f00\u59cb\u6e38\u620f", "\u6392\u884c\u699c", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa",
      // 6-8 help, 9-10 title and about
      "\u65b9\u5411\u952e\u79fb\u52a8", "\u81ea\u52a8\u5c04\u51fb", "9\u952e\u653e\u70b8\u5f39", "\u6a2a\u7248\u5c04\u51fb", "\u7248\u672c 1.0",
      // 11 press any key, 12 warning, 13 ready, 14 new record
      "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", "\u8b66\u544a", "\u51c6\u5907\u597d\u4e86\u5417", "\u65b0\u7eaa\u5f55"};

   static String text(int index) {
      return texts[index];
   }

   // wave[0] = {start delay}; then {enemy type, count, spawn argument, optional first delay in tens of frames}
   static byte[][][] buildWaves(byte level) {
      switch(level) {
      case 1:
         return new byte[][][]{
            {{20}, {0, 4, 20}, {1, 4, 100, 3}},
            {{30}, {2, 4, 60}, {3, 3, 10, 2}, {9, 3, 110, 4}},
            {{30}, {4, 3, 30}, {5, 3, 90}, {6, 3, 50, 5}},
            {{30}, {7, 3, 20}, {8, 2, 100, 3}, {9, 3, 60, 6}},
            {{40}, {11, 1, 50}}};
      case 2:
         return new byte[][][]{
            {{20}, {1, 5, 40}, {2, 4, 90, 2}},
            {{30}, {3, 4, 20}, {4, 4, 100, 3}},
            {{30}, {5, 4, 60}, {6, 3, 10, 4}, {0, 3, 110}},
            {{30}, {7, 4, 30}, {8, 3, 80, 2}},
            {{40}, {12, 1, 50}}};
      default:
         return new byte[][][]{
            {{20}, {10, 5, 30}, {0, 4, 100, 2}},
            {{30}, {2, 4, 60}, {3, 4, 20, 3}, {4, 3, 110, 5}},
            {{30}, {5, 4, 40}, {6, 4, 90, 2}, {10, 4, 10, 6}},
            {{30}, {7, 4, 70}, {8, 3, 20, 3}, {1, 4, 110, 4}},
            {{40}, {13, 1, 50}}};
      }
   }
}
