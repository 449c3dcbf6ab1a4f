package dev.norveren.ambientwidgets.glance

class CompactFaceWidgetReceiver : FaceWidgetReceiver(CompactFaceWidget())
