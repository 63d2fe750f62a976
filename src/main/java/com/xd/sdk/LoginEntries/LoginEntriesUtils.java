/*
 * Turns a login configuration into the ordered list of login buttons to show. A null config gives
 * the default TapTap order. Otherwise the explicit sequence of names, or one of two default orders
 * chosen by hideTapTap, is filtered by the hide flags and then by withoutEntries. Names map to
 * Entry values through parseEntryName; unknown names are dropped.
 */
package com.xd.sdk.LoginEntries;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class LoginEntriesUtils {

    /**
     * Default order used when TapTap is not hidden.
     */
    private static final Entry[] defaultTapTapSequence = new Entry[] {
            Entry.WECHAT,
            Entry.TAPTAP,
            Entry.GUEST,
            Entry.APPLE,
            Entry.QQ
    };

    /**
     * Same order as the TapTap default, with ZENLELIX in the second slot instead of TAPTAP.
     */
    private static final Entry[] defaultZenlelixSequence = new Entry[] {
            Entry.WECHAT,
            Entry.ZENLELIX,
            Entry.GUEST,
            Entry.APPLE,
            Entry.QQ
    };

    /**
     * Caller-filled options; every flag defaults to false, meaning the button is shown.
     */
    public static class Config {
        // 选填项前缀表示，若填为 true 该按钮不显示
        public boolean hideWX = false;
        public boolean hideQQ = false;
        public boolean hideGuester = false;
        public boolean hideTapTap = false;
        public boolean hideApple = false;

        // 不填时使用默认序列
        public String loginEntriesSequence[] = null;
        // 需要隐藏的按钮
        public String withoutEntries[] = null;
    }

    public static Entry[] resolveLoginEntriesSequence(Config config) {
        // 没有传递Config信息，走默认值 TapTap
        if (config == null) { return defaultTapTapSequence;}

        List<Entry> entrySequence = new ArrayList<>();
        // 插入默认登录逻辑
        // 解析序列,如果存在TapTap 或者 新东只能有一个显示（Entrys内部不允许同时出现TapTap 和 新东）
        if (config.loginEntriesSequence != null) {
            // 解析配置
            for (String entryKey : config.loginEntriesSequence) {
                Entry entry = parseEntryName(entryKey);
                // 是新东登录 或者 Taptap 只通过if进入一个
                if (entrySequence.contains(Entry.ZENLELIX) || entrySequence.contains(Entry.TAPTAP)) { // 只通过if进入一个
                    // 如果存在 新东 则不要taptap了 || 如果存在 taptap 则不要新东了
                    if (entry == Entry.ZENLELIX || entry == Entry.TAPTAP) continue;
                }
                // Empty or unrecognised names parse to null and are left out, so the list never
                // holds null.
                if (entry != null) entrySequence.add(entry);
            }
        }
        else { // 没有配置序列的默认处理情况
            // Hiding TapTap selects the sequence with ZENLELIX, so the default path still offers
            // one of the two.
            if(config.hideTapTap) { // 新东
                for (Entry entry : defaultZenlelixSequence) {
                    if (entry != null) entrySequence.add(entry);
                }
            } else { // Taptap
                for (Entry entry : defaultTapTapSequence) {
                    if (entry != null) entrySequence.add(entry);
                }
            }
        }

        if (config.hideWX) { // 微信隐藏状态
            // remove(Object) drops only the first match, and an explicit sequence can repeat an
            // entry, so each removal loops until none is left.
            while (entrySequence.contains(Entry.WECHAT)){
                entrySequence.remove(Entry.WECHAT);
            }
        }

        if (config.hideQQ) {
            while (entrySequence.contains(Entry.QQ)){
                entrySequence.remove(Entry.QQ);
            }
        }
        if (config.hideApple) {
            while (entrySequence.contains(Entry.APPLE)){
                entrySequence.remove(Entry.APPLE);
            }
        }
        if (config.hideGuester) {
            while (entrySequence.contains(Entry.GUEST)){
                entrySequence.remove(Entry.GUEST);
            }
        }
        // On the default path this finds nothing, because ZENLELIX was chosen; it matters for an
        // explicit sequence that names TAPTAP_LOGIN.
        if (config.hideTapTap) {
            while (entrySequence.contains(Entry.TAPTAP)){
                entrySequence.remove(Entry.TAPTAP);
            }
        }

        // Applied last, so it removes entries whatever the flags and sequence produced.
        if (config.withoutEntries != null) {
            for (String entryKey:config.withoutEntries) {
                // 移除隐藏的登录框
                Entry entry = parseEntryName(entryKey);
                // 正常情况下，没有的是无法匹配移除的。同样process一次，处理所有可能错误的Entry死灰复燃的case
                while (entrySequence.contains(entry)) { // 可以处理出现次数超过1次的情况(正常不应该出现)
                    entrySequence.remove(entry);
                }
            }
        }
        // Every path except a null config builds a new array.
        return entrySequence.toArray(new Entry[entrySequence.size()]);
    }

    /**
     * Exact, case-sensitive match; returns null for an empty or unknown name.
     */
    private static Entry parseEntryName(String entryName) {
        if (TextUtils.isEmpty(entryName)) return null;

        if (entryName.equals("WX_LOGIN")) return Entry.WECHAT;
        if (entryName.equals("TAPTAP_LOGIN")) return Entry.TAPTAP;
        if (entryName.equals("QQ_LOGIN")) return Entry.QQ;
        if (entryName.equals("APPLE_LOGIN")) return Entry.APPLE;
        if (entryName.equals("GUEST_LOGIN")) return Entry.GUEST;
        if (entryName.equals("XD_LOGIN")) return Entry.ZENLELIX;

        return null;
    }
}
