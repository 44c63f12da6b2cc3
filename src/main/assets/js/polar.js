// Page script: placeholder until the reader supplies it.
