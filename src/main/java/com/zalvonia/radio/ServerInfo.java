package com.zalvonia.radio;

/**
 * The channel record that channel.php answers as JSON; addr is the stream's address.
 */
class ServerInfo {
    String addr;
}
