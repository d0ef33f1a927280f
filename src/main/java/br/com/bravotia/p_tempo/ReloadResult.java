package br.com.bravotia.p_tempo;

/**
 * Outcome of a reload: whether it was applied and the text shown to whoever asked for it.
 */
public record ReloadResult(boolean success, String message) {

    public static ReloadResult success(String message) {
        return new ReloadResult(true, message);
    }

    public static ReloadResult failure(String message) {
        return new ReloadResult(false, message);
    }
}
