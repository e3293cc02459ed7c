package com.norsatia.yjzx;

/**
 * The Unity game's delegate: every result of the SDK reaches the game through it.
 */
public interface CSharpProxy {
    void Proxy(String funcName, String jsonStr);
}
