package com.velvavex.instalador

/** El televisor cerró el socket. */
class SdbEofException(msg: String) : SdbException(msg)
