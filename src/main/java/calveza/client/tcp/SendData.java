/*
 * Queues outgoing byte arrays first in, first out. The other methods read or update only the head
 * item, which can be sent in parts and then removed.
 */
package calveza.client.tcp;

import java.util.LinkedList;

/**
 * 送信データのFIFOキューです。
 */
public class SendData {
  private LinkedList<SendItem> queue;
  
  public SendData() {
    queue = new LinkedList<SendItem>();
  }
  
  public boolean isEmpty() {
    return queue.isEmpty();
  }
  
  /**
   * Stores the caller's array itself, not a copy.
   */
  public void send(byte[] sendBuffer, boolean request) {
    SendItem sendItem = new SendItem();
    sendItem.bytes = sendBuffer;
    sendItem.request = request;
    sendItem.sentSize = 0;
    sendItem.complete = false;
    queue.add(sendItem);
  }
  
  public byte[] getSendBuffer() {
    // Only this accessor returns null when the queue is empty; the other head accessors throw from
    // LinkedList.
    if (queue == null || queue.size() == 0) {
      return null;
    }
    return queue.get(0).bytes;
  }
  
  public int getSentBufferSize() {
    return queue.get(0).sentSize;
  }
  
  public void addSentBufferSize(int sendSize) {
    queue.get(0).sentSize += sendSize;
    // An item is complete once sent bytes equal its length; a 10-byte item needs, for example, 4
    // then 6.
    if (queue.get(0).sentSize == queue.get(0).bytes.length) {
      queue.get(0).complete = true;
    }
  }

  public boolean isRequest() {
    return queue.get(0).request;
  }

  public boolean isComplete() {
    return queue.get(0).complete;
  }

  public void removeFirst() {
    queue.removeFirst();
  }
}
