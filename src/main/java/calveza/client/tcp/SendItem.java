/*
 * Holds one queued send's bytes, request flag and progress.
 */
package calveza.client.tcp;

/**
 * 送信を表すクラスです。
 */
final class SendItem {
  byte bytes[];
  boolean request;
  int sentSize;
  boolean complete;
}
