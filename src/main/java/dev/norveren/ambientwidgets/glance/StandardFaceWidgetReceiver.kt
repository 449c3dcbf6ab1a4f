package dev.norveren.ambientwidgets.glance

class StandardFaceWidgetReceiver : FaceWidgetReceiver(StandardFaceWidget())
