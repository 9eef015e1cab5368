/*
 * Builds a vertical page's blocks from a PageMaster, flattens them into one ordered list of
 * BlockLine rows, and loads each block's content on a small thread pool. constructBlocks makes one
 * BlockItem per page item through the nested factory, which maps lowercase layout names to block
 * classes and to content type ids. Each block then splits itself into lines, which get consecutive
 * indexes, and a trailing spacer line sized from the player and ad heights is appended. A separate
 * zero-height error line is kept apart for getErrorFakeLine. startLoadContent queues whatever is
 * in the blocks list, so it belongs after constructBlocks; its workers share that queue under its
 * own lock.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.axhive.logging.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BlockController {
    private HandlerWrapper handler;

    private PageMaster pageMaster;
    private ArrayList<BlockItem> blocks;
    private ArrayList<BlockLine> blockPositions;
    private BlockFactory blockFactory;
    private static final int MAX_LOAD_CONTENT_THREADS = 3;
    private BlockLine errorFakeBlockLine;
    /**
     * Counts down from Short.MAX_VALUE; see generateUniqueBlockId.
     */
    private short lastUniqueBlockId = Short.MAX_VALUE;

    /**
     * Decrements before returning, so the first call gives 32766 and each later call gives one
     * less.
     */
    public short generateUniqueBlockId() {
        lastUniqueBlockId--;
        return lastUniqueBlockId;
    }

    public ArrayList<BlockItem> getBlocks() {
        return blocks;
    }

    public ArrayList<BlockLine> getBlockPositions() {
        return blockPositions;
    }

    public PageMaster getPageMaster() {
        return pageMaster;
    }

    /**
     * Created by startLoadContent; null until the first call.
     */
    private ExecutorService threadPool;

    public BlockController(HandlerWrapper handler) {
        this.handler = handler;
        blocks = new ArrayList<>();
        blockPositions = new ArrayList<>();
        pageMaster = null;
        blockFactory = new BlockFactory();
    }

    /**
     * Appends to blocks and blockPositions without clearing them. The row indexes start at zero,
     * so they only match list positions when this runs once on a fresh controller. The order
     * matters: blocks are built first, then their lines, then the spacer line last.
     */
    public void constructBlocks(Context context, PageMaster pageMaster, VerticalViewFactory viewFactory) {
        this.pageMaster = pageMaster;

        createErrorFakeBlock(context);

        for (PageMasterItem page : pageMaster.getPageItems()) {
            String blockType = page.getLayoutContent();
            // A null layout name must skip the factory, because createBlock calls toLowerCase on
            // it. The content type lookup below needs no guard, since it maps null to UNDEFINED.
            BlockItem item = blockType == null ? null : blockFactory.createBlock(blockType);
            int blockContentTypeId = blockFactory.getContentBlockTypeByName(blockType);
            if (item != null) {
                item.setPage(page);
                 // The content type id is stored only for blocks that were created. setupTitle
                 // later uses it to name title images.
                 page.setContentTypeId(blockContentTypeId);
                blocks.add(item);
                // initialize runs after setPage, so injection happens with the page already in
                // place.
                item.initialize(context);
            }else{
                LogFactory.get().e(BlockController.class,"fail to create block for type = "+blockType);
            }
        }

        // Indexes run across all blocks in order. For example, a block with 2 lines gets 0 and 1,
        // and a following block with 3 lines gets 2, 3 and 4.
        int blockPositionIndex = 0;
        for(BlockItem block:blocks) {
            ArrayList<BlockLine> positions = block.createBlockPositions(viewFactory.getUiCalculations());
            for(BlockLine blockItemPostion:positions) {
                blockItemPostion.setIndex(blockPositionIndex);

                blockPositionIndex++;
                blockPositions.add(blockItemPostion);
            }
        }

        // The spacer goes after every block line, so its index is the next free one, 5 in the
        // example above.
        createFakeBlock(context, viewFactory);
        System.gc();
    }

    /**
     * Height is the player height plus the ad height scaled to screen width. For example, an ad of
     * 320 by 50 on a 1080-wide screen gives 1080 * 50 / 320 = 168.75; with a player height of 200
     * the total is 368.75, stored as 368.
     */
    private void createFakeBlock(Context context, VerticalViewFactory factory) {
        float playerHeight = factory.getUiCalculations().get(R.id.main_player, CalculationTypes.Height);
        float adHeight = 0;
        try {
            adHeight = Float.parseFloat(pageMaster.getAdHeight());
            float adWidth = Float.parseFloat(pageMaster.getAdWidth());
            adHeight = factory.getUiCalculations().getScreenWidth() * adHeight / adWidth;
        } catch (Exception ex) {
            LogFactory.get().e(BlockController.class, "Can`t get adHeight from PageMaster", ex);
        }

        float resultHeight = playerHeight + adHeight;

        FakeBlockItem fakeBlock = new FakeBlockItem();
        fakeBlock.initialize(context);
        // A zero width makes the float division give Infinity, which the int cast turns into
        // Integer.MAX_VALUE. If both values are zero the result is NaN, which becomes 0.
        fakeBlock.setHeight((int) resultHeight);

        BlockLine fakeLine = new BlockLine();
        fakeLine.setBlock(fakeBlock);
        fakeLine.setElementsInView((short) 1);
        fakeLine.setViewContentType((short) BlockTypes.TYPE_FAKE);
        // blockPositions.size() is the next index after the last block line.
        fakeLine.setIndex(blockPositions.size());

        blockPositions.add(fakeLine);
    }

    /**
     * The error line has zero height and index 0 and is never added to blockPositions. It is
     * reachable only through getErrorFakeLine.
     */
    private void createErrorFakeBlock(Context context) {
        float resultHeight = 0;

        FakeBlockItem fakeBlock = new FakeBlockItem();
        fakeBlock.initialize(context);
        fakeBlock.setHeight((int) resultHeight);

        errorFakeBlockLine = new BlockLine();
        errorFakeBlockLine.setBlock(fakeBlock);
        errorFakeBlockLine.setElementsInView((short) 1);
        errorFakeBlockLine.setViewContentType((short) BlockTypes.TYPE_ERROR_FAKE);
        errorFakeBlockLine.setIndex(0);
    }

    /**
     * Each run takes at most one block from the head of the shared queue. The lock covers only the
     * removal, so up to MAX_LOAD_CONTENT_THREADS blocks run updateContent at the same time.
     */
    private Runnable loadContentRunnable = new Runnable() {
        @Override
        public void run() {
            BlockItem block = null;
            synchronized (loadingContentItems) {
                if (loadingContentItems.size() > 0) {
                    block = loadingContentItems.removeFirst();
                }
            }

            if (block != null) {
                block.updateContent(handler);
            }
        }
    };

    private LinkedList<BlockItem> loadingContentItems = new LinkedList<>();

    /**
     * shutdown stops the old pool from taking new tasks but lets its pending ones run. The queue
     * is then reset to every current block.
     */
    public void startLoadContent() {
        if (threadPool != null) {
            threadPool.shutdown();
        }

        synchronized (loadingContentItems) {
            loadingContentItems.clear();
            loadingContentItems.addAll(blocks);
        }

        threadPool = Executors.newFixedThreadPool(MAX_LOAD_CONTENT_THREADS);
        // Submits one task per block, matching the queue length, so each block is normally taken
        // once. An empty blocks list submits nothing.
        for (int i = 0; i < blocks.size(); i++) {
            threadPool.submit(loadContentRunnable);
        }
    }

    /**
     * Block classes are stored under the key exactly as given, but createBlock lowercases its
     * lookup, so keys must be registered in lowercase. Each class needs a no-argument constructor
     * for newInstance.
     */
    public static class BlockFactory {

        private HashMap<String, Class> blockTypes;
        private HashMap<String, Integer> blockContentTypesByName;

        public BlockFactory() {
            blockTypes = new HashMap<>();

            blockContentTypesByName = new HashMap<>();
            blockContentTypesByName.put(BlockContentTypes.NAME_CURRENT_PLAYING, BlockContentTypes.CURRENT_PLAYING);
            blockContentTypesByName.put(BlockContentTypes.NAME_MAIN_PLAYLIST, BlockContentTypes.MAIN_PLAYLIST);
            blockContentTypesByName.put(BlockContentTypes.NAME_PODCAST, BlockContentTypes.PODCAST);
            blockContentTypesByName.put(BlockContentTypes.NAME_AD, BlockContentTypes.AD);
            blockContentTypesByName.put(BlockContentTypes.NAME_RSS, BlockContentTypes.RSS);
            blockContentTypesByName.put(BlockContentTypes.NAME_RSS_TEXT, BlockContentTypes.RSS_TEXT);
            blockContentTypesByName.put(BlockContentTypes.NAME_WHATS_PLAYING, BlockContentTypes.WHATS_PLAYING);
            blockContentTypesByName.put(BlockContentTypes.NAME_WEB_VIEW, BlockContentTypes.WEB_CONTENT);
            blockContentTypesByName.put(BlockContentTypes.NAME_TESTING, BlockContentTypes.TESTING);

            registerBlockType(BlockContentTypes.NAME_CURRENT_PLAYING, CurrentMasterBlock.class);
            registerBlockType(BlockContentTypes.NAME_MAIN_PLAYLIST, PlaylistBlock.class);
            registerBlockType(BlockContentTypes.NAME_PODCAST, PlaylistBlock.class);
            registerBlockType(BlockContentTypes.NAME_AD, AdBlockItem.class);
            registerBlockType(BlockContentTypes.NAME_RSS, RssBlock.class);
            registerBlockType(BlockContentTypes.NAME_RSS_TEXT, TextRssBlock.class);
            // Three names share PlaylistBlock; they differ only in the content type id their page
            // gets.
            registerBlockType(BlockContentTypes.NAME_WHATS_PLAYING, PlaylistBlock.class);
            registerBlockType(BlockContentTypes.NAME_WEB_VIEW, WebViewBlock.class);
            registerBlockType(BlockContentTypes.NAME_TESTING, TestingBlock.class);
        }

        /**
         * Null or empty gives UNDEFINED (0), and an unmapped name gives UNKNOWN (10). For example,
         * "RSS" is lowered to "rss" and gives 5.
         */
        public int getContentBlockTypeByName(String name) {
            int result = BlockContentTypes.UNKNOWN;
            if (TextUtils.isEmpty(name)) {
                result = BlockContentTypes.UNDEFINED;
            } else {
                String s = name.toLowerCase();
                Integer id = blockContentTypesByName.get(s);
                if (id != null) {
                    result = id;
                }
            }
            return result;
        }

        public void registerBlockType(String type, Class blockClass) {
            blockTypes.put(type, blockClass);
        }

        /**
         * Returns null and logs when no class is registered for the name or when instantiation
         * throws. A null type throws NullPointerException at toLowerCase.
         */
        public BlockItem createBlock(String type) {
            String s = type.toLowerCase();
            Class blockClass = blockTypes.get(s);
            BlockItem result = null;
            if (blockClass == null) {
                LogFactory.get().e(BlockFactory.class, "Can`t find BlockClass for type = " + s);
            } else {
                try {
                    result = (BlockItem) blockClass.newInstance();
                } catch (Exception ex) {
                    LogFactory.get().e(BlockFactory.class, "Can`t create BlockClass for type = " + s, ex);
                    result = null;
                }
            }
            return result;
        }

    }

    /**
     * Content ids stored on page items. The "webview" name maps to WEB_CONTENT (9), not WEB_VIEW
     * (8).
     */
    public static class BlockContentTypes {
        public static final int UNDEFINED = 0;

        public static final int CURRENT_PLAYING = 1;
        public static final int MAIN_PLAYLIST = 2;
        public static final int PODCAST = 3;
        public static final int AD = 4;
        public static final int RSS = 5;
        public static final int RSS_TEXT = 6;
        public static final int WHATS_PLAYING = 7;
        public static final int WEB_VIEW = 8;
        public static final int WEB_CONTENT = 9;
        public static final int UNKNOWN = 10;
        public static final int TESTING = 11;

        /**
         * The names are lowercase to match the lowered lookups in createBlock and
         * getContentBlockTypeByName.
         */
        public static final String NAME_CURRENT_PLAYING = "current_playing".toLowerCase();
        public static final String NAME_MAIN_PLAYLIST = "main_scrn_playlist".toLowerCase();
        public static final String NAME_PODCAST = "podcast".toLowerCase();
        public static final String NAME_AD = "ad".toLowerCase();
        public static final String NAME_RSS = "rss".toLowerCase();
        public static final String NAME_RSS_TEXT = "rss_text".toLowerCase();
        public static final String NAME_WHATS_PLAYING = "whats_playing".toLowerCase();
        public static final String NAME_WEB_VIEW = "webview".toLowerCase();
        public static final String NAME_TESTING = "testing".toLowerCase();
    }

    /**
     * Null until constructBlocks has run.
     */
    public BlockLine getErrorFakeLine() {
        return errorFakeBlockLine;
    }
}
