package uts.sdk.modules.uniAiStream;

public final class R {
    private R() {}
}
