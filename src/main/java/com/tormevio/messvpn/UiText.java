/*
 * Translates interface strings that the code writes in Russian into English when the English
 * language is selected. The Russian text itself is the lookup key in ENGLISH, and text() returns
 * either that key or its English value. The language starts from AppSettings.load() when the class
 * first initializes and changes through setLanguage.
 */
package com.tormevio.messvpn;

import java.util.Map;

final class UiText {
    /**
     * Volatile so that a change made by setLanguage on one thread is seen by text() calls on other
     * threads. It is read from settings only once.
     */
    private static volatile String language = AppSettings.load().language();

    /**
     * A key must match the caller's string exactly, including punctuation and the trailing space
     * in "Не удалось распознать адрес: ". Any mismatch passes through untranslated. Map.ofEntries
     * rejects duplicate keys when the class initializes.
     */
    private static final Map<String, String> ENGLISH = Map.ofEntries(
            Map.entry("Настройки", "Settings"),
            Map.entry("Запускать вместе с Windows", "Start with Windows"),
            Map.entry("Подключаться автоматически", "Connect automatically"),
            Map.entry("Язык", "Language"),
            Map.entry("Другие приложения", "Other apps"),
            Map.entry("Mess — мессенджер", "Mess — messenger"),
            Map.entry("Сообщество в Telegram · версия для Android", "Telegram community · Android version"),
            Map.entry("Подписка", "Subscription"),
            Map.entry("Политика конфиденциальности", "Privacy policy"),
            Map.entry("Сохраните ключ в надёжном месте. Восстановление утерянного ключа не предусмотрено.", "Keep this key in a safe place. Lost key recovery is not available."),
            Map.entry("Ключ не добавлен", "No access key"),
            Map.entry("Бессрочно", "Lifetime"),
            Map.entry("Подписка истекла", "Subscription expired"),
            Map.entry("Сайты без VPN", "Websites without VPN"),
            Map.entry("По одному сайту в строке, например:", "One website per line, for example:"),
            Map.entry("Подключить", "Connect"),
            Map.entry("Отключить", "Disconnect"),
            Map.entry("Соединение", "Connection"),
            Map.entry("Не подключено", "Not connected"),
            Map.entry("Ошибка восстановления сети", "Network restoration error"),
            Map.entry("Повторить отключение", "Retry disconnect"),
            Map.entry("Подключение...", "Connecting..."),
            Map.entry("Подключено", "Connected"),
            Map.entry("Другой VPN включён", "Another VPN is active"),
            Map.entry("Ошибка настройки сети", "Network setup error"),
            Map.entry("Ошибка", "Error"),
            Map.entry("Не удалось открыть список", "Unable to open the list"),
            Map.entry("Не удалось сохранить настройку. Попробуйте ещё раз.", "Unable to save the setting. Please try again."),
            Map.entry("Проверка...", "Checking..."),
            Map.entry("Нет ответа", "No response"),
            Map.entry("Доступен", "Available"),
            Map.entry("Нет данных подключения", "Connection details unavailable"),
            Map.entry("Доступен · Быстрый", "Available · Fast"),
            Map.entry("Доступен · Обычный", "Available · Normal"),
            Map.entry("Доступен · Медленный", "Available · Slow"),
            Map.entry("Германия", "Germany"),
            Map.entry("Испания", "Spain"),
            Map.entry("США", "USA"),
            Map.entry("Швеция", "Sweden"),
            Map.entry("Швейцария", "Switzerland"),
            Map.entry("Отмена", "Cancel"),
            Map.entry("Сохранить", "Save"),
            Map.entry("Открыть Mess VPN", "Open Mess VPN"),
            Map.entry("Закрыть Mess VPN", "Quit Mess VPN"),
            Map.entry("Mess VPN уже открыт. Откройте значок приложения в трее.", "Mess VPN is already running. Open it from the system tray."),
            Map.entry("Не удалось распознать адрес: ", "Unrecognized address: "),
            Map.entry("Проверить обновления", "Check for updates")
    );

    /**
     * Only the exact value "en" selects English; any other value, null included, means Russian.
     */
    static boolean english() { return "en".equals(language); }
    /**
     * Normalizes to one of two codes, so "de" or null becomes "ru".
     */
    static void setLanguage(String value) { language = "en".equals(value) ? "en" : "ru"; }
    /**
     * For example, "Подключено" gives "Connected" in English mode, while a string with no entry
     * comes back unchanged.
     */
    static String text(String value) { return english() ? ENGLISH.getOrDefault(value, value) : value; }
}
